package viewevents

/**
 * A request made of a view.
 */
class ViewRequest
