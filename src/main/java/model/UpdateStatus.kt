package model

/**
 * Availability of an update, one entry for each of Play's UpdateAvailability values.
 *
 * @property value The Play value this entry stands for.
 */
enum class UpdateStatus(val value: Int) {
    /**
     * UNKNOWN is also the fallback of fromValue, so any value missing here reads as UNKNOWN.
     */
    UNKNOWN(0),
    UPDATE_NOT_AVAILABLE(1),
    UPDATE_AVAILABLE(2),
    DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS(3);

    companion object {
        /**
         * Returns the entry for a Play UpdateAvailability value, or UNKNOWN for a value Play does not define.
         */
        fun fromValue(value: Int): UpdateStatus = entries.firstOrNull { it.value == value } ?: UNKNOWN
    }
}
