package model

/** Thrown when the requested update type is neither flexible nor immediate. */
class UnsupportedUpdateTypeException : Exception("Unsupported update type")

/** Thrown when Play cancels the request. */
class UpdateCanceledException : Exception("Update request canceled")

/** Thrown when an update started by the app is already in progress. */
class UpdateInProgressException : Exception("Update already in progress")

/** Thrown when the requested update type is not allowed for the available update. */
class UpdateNotAllowedException : Exception("Update type not allowed")

/** Thrown when no update is available. */
class UpdateNotAvailableException : Exception("No update available")
