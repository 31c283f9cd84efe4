package model

/**
 * Status of an update's download and install, one entry for each of Play's InstallStatus values.
 *
 * @property value The Play value this entry stands for.
 */
enum class InstallStatus(val value: Int) {
    UNKNOWN(0),
    PENDING(1),
    DOWNLOADING(2),
    INSTALLING(3),
    INSTALLED(4),
    FAILED(5),
    CANCELED(6),
    /**
     * Play's values skip 7 to 9, so an entry's ordinal is not its value. Look entries up by value.
     */
    REQUIRES_UI_INTENT(10),
    DOWNLOADED(11);

    companion object {
        /**
         * Returns the entry for a Play InstallStatus value, or UNKNOWN for a value Play does not define.
         */
        fun fromValue(value: Int): InstallStatus = entries.firstOrNull { it.value == value } ?: UNKNOWN
    }
}
