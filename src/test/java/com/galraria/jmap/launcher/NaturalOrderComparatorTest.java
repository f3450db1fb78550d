/*
 * Sorts six names to show that a bare prefix comes first, leading zeros are ignored with letters
 * breaking the tie (009a before 9b), and a 21-digit run sorts last without overflowing.
 */
package com.galraria.jmap.launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class NaturalOrderComparatorTest {

    @Test
    void digitRunsCompareByTheirValue() {
        List<Object> names = new ArrayList<>(List.of("App 10", "App", "App 9b", "App 009a", "App 123456789012345678901", "App 2"));
        names.sort(new NaturalOrderComparator());
        assertEquals(List.of("App", "App 2", "App 009a", "App 9b", "App 10", "App 123456789012345678901"), names);
    }

}
