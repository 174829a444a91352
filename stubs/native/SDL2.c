/* Stand-in for libSDL2.so, not the real library: the engine stand-in in hr_dxvk_check.c needs nothing of it, so it only has to load. */
