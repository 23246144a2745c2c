package viewevents

/**
 * Maps a view request to the one that is carried out.
 */
interface ViewEventHandler {
    fun identity(request: ViewRequest): ViewRequest?
}
