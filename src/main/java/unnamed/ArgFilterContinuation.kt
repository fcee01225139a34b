package unnamed

// Emits the first state that differs from the default one, or the default when none does.
internal val firstNonDefaultState: suspend StateSink.(Array<StateValue>) -> Unit = { states ->
    push(states.firstOrNull { it != DefaultState } ?: DefaultState)
}
