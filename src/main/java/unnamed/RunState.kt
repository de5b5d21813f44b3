package unnamed

import kotlinx.coroutines.flow.MutableStateFlow

/** Run state of the tunnel. VpnPlugin names it RunState, VpnEngineManager and the tile VpnState. */
enum class RunState { STOP, PENDING, START }

typealias VpnState = RunState

/**
 * The tunnel state that VpnEngineManager and the tile read and set. [runState] is the same flow
 * that GlobalState.runState hands VpnPlugin, so both sides always see one state.
 *
 * @param initial ordinal of the state to start in (0 is STOP).
 */
class VpnStateMachine(initial: Int) {
    val runState = MutableStateFlow(RunState.entries[initial])

    val state: RunState get() = runState.value

    fun setState(state: RunState) {
        runState.value = state
    }
}
