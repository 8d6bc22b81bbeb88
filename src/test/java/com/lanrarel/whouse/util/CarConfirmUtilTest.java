/*
 * Checks carConfirm: it accepts a seven-character plate and refuses one too short, a non-Chinese
 * first character, a lowercase letter and the letter O.
 */
package com.lanrarel.whouse.util;

import static org.junit.Assert.*;

import org.junit.Test;

public class CarConfirmUtilTest {
    @Test
    public void plateNeedsProvinceCapitalLetterAndSevenCharacters() {
        CarConfirmUtil util = new CarConfirmUtil(null);
        assertTrue(util.carConfirm("粤B12345"));
        assertFalse(util.carConfirm("粤B1234"));
        assertFalse(util.carConfirm("XB12345"));
        assertFalse(util.carConfirm("粤b12345"));
        assertFalse(util.carConfirm("粤O12345"));
    }
}
