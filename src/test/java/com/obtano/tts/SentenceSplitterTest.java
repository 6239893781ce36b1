/*
 * Checks SentenceSplitter on plain strings, without an app host. split must not end sentences at
 * abbreviations, decimals or initials, must keep closing quotes with their sentence, must fold
 * short fragments back and must hard-cut long runs at a break. chunk must join sentences within a
 * character budget and slice oversized ones.
 */
package com.obtano.tts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class SentenceSplitterTest {

    /**
     * Keeps only the text of each split sentence, so assertions can compare plain strings.
     */
    private static List<String> texts(String body) {
        List<String> out = new ArrayList<String>();
        for (Sentence s : SentenceSplitter.split(body)) out.add(s.text);
        return out;
    }

    @Test
    public void periodsOfAbbreviationsDecimalsAndInitialsDoNotEndASentence() {
        assertEquals(2, texts("Mr. Smith paid 3.14 dollars. He left.").size());
        assertEquals("Mr. Smith paid 3.14 dollars.", texts("Mr. Smith paid 3.14 dollars. He left.").get(0));
        // e.g. merges before a lower-case word and cuts before a capital.
        assertEquals(1, texts("Use tools e.g. hammers and saws.").size());
        // A period after inc. ends the sentence when a capital follows, so this yields two
        // sentences.
        assertEquals(2, texts("He works at Acme inc. The rest stays.").size());
        assertEquals(1, texts("J. Smith wrote it.").size());
    }

    @Test
    public void closingQuotesStayWithTheirSentenceAndFragmentsMergeBack() {
        List<String> s = texts("他说：「你好。」然后走了！");
        assertEquals("他说：「你好。」", s.get(0));
        assertEquals("然后走了！", s.get(1));
        // A lone "..." line has no three meaningful characters and folds into the sentence before.
        List<Sentence> merged = SentenceSplitter.split("第一句话在这里。\n...");
        assertEquals(1, merged.size());
        assertEquals("第一句话在这里。\n...", merged.get(0).text);
    }

    @Test
    public void aLongRunWithoutTerminatorIsHardCutAtABreak() {
        StringBuilder sb = new StringBuilder();
        while (sb.length() < SentenceSplitter.HARD_LIMIT + 500) sb.append("一二三四五，");
        List<Sentence> s = SentenceSplitter.split(sb.toString());
        assertTrue(s.size() >= 2);
        // The cut falls on a comma at or just past the limit, so the first piece may be one
        // character longer than HARD_LIMIT.
        assertTrue(s.get(0).length() <= SentenceSplitter.HARD_LIMIT + 1);
        assertTrue(s.get(0).text.endsWith("，"));
    }

    @Test
    public void chunksJoinSentencesWithinTheBudgetAndSliceOversizedOnes() {
        // Each sentence is 5 characters, and two joined by a space make 11, which fits the budget
        // of 11. Adding the third would go over, so it starts a second chunk.
        List<String> c = SentenceSplitter.chunk("甲乙丙丁。戊己庚辛。壬癸子丑。", 11);
        assertEquals("甲乙丙丁。 戊己庚辛。", c.get(0));
        assertEquals("壬癸子丑。", c.get(1));
        StringBuilder big = new StringBuilder();
        for (int i = 0; i < 25; i++) big.append('字');
        // Twenty-five characters with no break at a budget of 10 are sliced into 10, 10 and 5.
        List<String> sliced = SentenceSplitter.chunk(big.toString(), 10);
        assertEquals(3, sliced.size());
        assertEquals(5, sliced.get(2).length());
        // A budget of 0 gives the same chunks as CHUNK_BUDGET, so zero falls back to the default
        // budget.
        assertEquals(SentenceSplitter.chunk("甲。", 0), SentenceSplitter.chunk("甲。", SentenceSplitter.CHUNK_BUDGET));
    }
}
