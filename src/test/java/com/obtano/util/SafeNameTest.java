package com.obtano.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SafeNameTest {

    @Test
    public void titleIsOneCleanLineCutToMax() {
        assertEquals("三体 第一部", SafeName.title("  三体\r\n\t第一部\u3000 ", 60));
        assertEquals("ab", SafeName.title("a\u0007b", 60));
        assertEquals("一二三", SafeName.title("一二三四五", 3));
        // An emoji at the cut is dropped whole instead of leaving half a surrogate pair.
        assertEquals("ab", SafeName.title("ab\uD83D\uDE00c", 3));
        assertEquals("", SafeName.title(null, 10));
    }

    @Test
    public void fileReplacesReservedCharactersAndIsNeverEmpty() {
        assertEquals("第1章_上_下_", SafeName.file("第1章:上/下?", 40));
        assertEquals("hidden", SafeName.file("..hidden", 40));
        assertEquals("未命名", SafeName.file(" ... ", 40));
        assertEquals("未命名", SafeName.file(null, 40));
        assertEquals("abc", SafeName.file("abc.", 40));
        assertEquals("12345", SafeName.file("1234567", 5));
    }
}
