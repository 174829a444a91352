/*
 * Patch data for MenuGlass.build: the directory positions of the nine replaced script entries
 * (ascending) and the six Base64 chunks that replace them. That data is the game's own and cannot
 * be derived here, so both arrays are empty; MenuGlass's layout check then refuses the overlay,
 * which the launch logs and goes on without.
 */
package com.cyretia.hrrecomp;

final class MenuDelta {
    static final int[] RECORDS = {};
    static final String[] CHUNKS = {};

    private MenuDelta() {}
}
