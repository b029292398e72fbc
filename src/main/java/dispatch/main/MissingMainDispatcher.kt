package dispatch.main

import r6.D0_2
import r6.T_2

// Type that marks a Main dispatcher that no module provides.
internal class MissingMainDispatcher : D0_2(), T_2
