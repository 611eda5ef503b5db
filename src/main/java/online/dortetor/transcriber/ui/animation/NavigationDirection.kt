package online.dortetor.transcriber.ui.animation

/**
 * Direction of a navigation step, used to pick the slide offsets of screen transitions.
 */
enum class NavigationDirection {
    FORWARD,
    
    BACKWARD,
    
    /**
     * UP and DOWN slide nothing sideways; secondary transitions treat them as BACKWARD.
     */
    UP,
    
    DOWN
}
