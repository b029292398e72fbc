package dispatch.main

import kotlinx.coroutines.Delay
import kotlinx.coroutines.InternalCoroutinesApi
import kotlinx.coroutines.MainCoroutineDispatcher

// Type that marks a Main dispatcher that no module provides.
@OptIn(InternalCoroutinesApi::class)
internal abstract class MissingMainDispatcher : MainCoroutineDispatcher(), Delay
