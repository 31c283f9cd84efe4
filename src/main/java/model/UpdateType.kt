package model

/**
 * The kind of in-app update flow: FLEXIBLE downloads in the background while the app stays in use,
 * IMMEDIATE takes over the screen until the update is installed.
 */
enum class UpdateType {
    /**
     * Only these two exist. A null type is rejected as unsupported.
     */
    FLEXIBLE,
    IMMEDIATE
}
