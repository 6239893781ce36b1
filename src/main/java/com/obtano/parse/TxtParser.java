/*
 * Turns a TXT file into an ordered list of Chapter objects. parse reads and decodes the bytes.
 * parseText normalises line endings and runs a fixed pipeline: split on title lines, fall back to
 * fixed-size segments when no usable titles appear, break up overlong chapters, then assign index
 * and id. Ids are computed last, so they reflect each chapter's final title and text. bookId only
 * affects that last step.
 */
package com.obtano.parse;

import com.obtano.model.Chapter;
import com.obtano.util.Fingerprint;
import com.obtano.util.Io;
import com.obtano.util.SafeName;
import com.obtano.util.TextEncoding;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * TXT → Chapters 切分器。规则在 {@link TxtChapterRules}。
 * 本类只负责：
 *   1. 逐行扫描 → 按标题分块
 *   2. 无标题兜底按 5000 字分段
 *   3. 过长章节二次拆分
 *   4. 生成 chapter.id
 */
public final class TxtParser {
    private TxtParser() {}

    /** 读文件、解码并切成 Chapters */
    public static List<Chapter> parse(File file, String bookId, boolean enableMarkdown) throws IOException {
        byte[] all = Io.readAll(file);
        if (all.length == 0) throw new IOException("文件是空的");
        String text = TextEncoding.decode(all);
        return parseText(text, bookId, enableMarkdown);
    }

    /** 解析已解码的文本 */
    public static List<Chapter> parseText(String rawText, String bookId, boolean enableMarkdown) throws IOException {
        if (rawText == null || rawText.trim().length() == 0) {
            throw new IOException("文件没有可读文本");
        }
        // "\r\n" is replaced first so it becomes a single '\n'; swapping the two replacements
        // would turn each CRLF into two line breaks.
        String normalized = rawText.replace("\r\n", "\n").replace('\r', '\n');

        List<Chapter> chapters = splitByTitles(normalized, bookId, enableMarkdown);
        if (chapters.isEmpty()) chapters = fallbackSegments(normalized, bookId);
        chapters = splitOverlong(chapters, bookId);
        reindex(chapters, bookId);
        return chapters;
    }

    /** 按标题切；返回空表示没识别到可用的标题结构 */
    private static List<Chapter> splitByTitles(String text, String bookId, boolean markdown) {
        // Limit -1 keeps trailing empty strings, so blank lines at the end still count toward
        // lines.length in the half-of-lines check.
        String[] lines = text.split("\n", -1);
        List<Chapter> out = new ArrayList<Chapter>();

        int titleCount = 0;
        for (int i = 0; i < lines.length; i++) {
            if (TxtChapterRules.isTitle(lines[i], markdown)) titleCount++;
        }
        if (titleCount == 0) return out;
        // 标题行超过一半时视为误判，不按标题切
        if (titleCount > 0 && titleCount * 2 > lines.length) titleCount = 0;
        if (titleCount == 0) return out;

        // pendingTitle stays null until the first title is seen; body collects cleaned lines since
        // the last title; preface holds long leading text.
        String pendingTitle = null;
        StringBuilder body = new StringBuilder();
        String preface = null;
        for (int i = 0; i < lines.length; i++) {
            String raw = lines[i];
            if (TxtChapterRules.isTitle(raw, markdown)) {
                if (pendingTitle == null) {
                    // Text before the first title: more than 30 characters becomes a separate
                    // preface, while 1 to 30 characters is kept as the opening of the first
                    // chapter's body.
                    String lead = body.toString().trim();
                    if (lead.length() > 30) {
                        preface = lead;
                    } else if (lead.length() > 0) {
                        // The continue skips the body reset below, so the short lead text survives
                        // into the first chapter.
                        body.setLength(0); body.append(lead).append('\n');
                        // The hint is the number of chapters emitted so far, used only if the
                        // normalised title comes out empty.
                        pendingTitle = TxtChapterRules.normalizeTitle(raw, out.size());
                        continue;
                    }
                    body.setLength(0);
                    pendingTitle = TxtChapterRules.normalizeTitle(raw, out.size());
                } else {
                    // A chapter is emitted only when the next title arrives or the loop ends.
                    addChapter(out, pendingTitle, body.toString());
                    body.setLength(0);
                    pendingTitle = TxtChapterRules.normalizeTitle(raw, out.size());
                }
            } else {
                body.append(TxtChapterRules.cleanLine(raw)).append('\n');
            }
        }
        if (pendingTitle != null) {
            addChapter(out, pendingTitle, body.toString());
        }
        // The preface bypasses addChapter, so its title and text are not truncated. If no chapter
        // was emitted, the preface is dropped, and parseText falls back to segmenting the whole
        // text, so no content is lost.
        if (preface != null && out.size() > 0) {
            Chapter pf = new Chapter();
            pf.title = "前言";
            pf.text = preface;
            out.add(0, pf);
        }
        return out;
    }

    private static void addChapter(List<Chapter> out, String title, String body) {
        // A title with an empty body adds no chapter: its text is appended to the previous
        // chapter's title, or dropped if there is none yet (for example a volume heading directly
        // followed by the first chapter heading).
        String trimmed = body == null ? "" : body.trim();
        if (trimmed.length() == 0) {
            if (out.size() > 0) {
                Chapter prev = out.get(out.size() - 1);
                prev.title = prev.title + " " + SafeName.title(title, 20);
            }
            return;
        }
        Chapter c = new Chapter();
        c.title = SafeName.title(title, 60);
        c.text = trimmed;
        out.add(c);
    }

    /** 无结构时按固定字数分段 */
    private static List<Chapter> fallbackSegments(String text, String bookId) {
        List<Chapter> out = new ArrayList<Chapter>();
        // Without -1, trailing empty strings are dropped; blank lines are skipped below anyway.
        String[] lines = text.split("\n");
        StringBuilder seg = new StringBuilder();
        int idx = 0;
        for (int i = 0; i < lines.length; i++) {
            String line = TxtChapterRules.cleanLine(lines[i]).trim();
            if (line.length() == 0) continue;
            // Flushes when adding the line plus its newline would pass 5000: seg at 4990 plus a
            // 20-character line gives 5011, so a new segment starts. A single line over 5000 still
            // forms one segment on its own.
            if (seg.length() + line.length() + 1 > TxtChapterRules.FALLBACK_SEGMENT_CHARS && seg.length() > 0) {
                out.add(segmentChapter(idx++, seg.toString()));
                seg.setLength(0);
            }
            seg.append(line).append('\n');
        }
        if (seg.length() > 0) out.add(segmentChapter(idx++, seg.toString()));
        // Reached when every line cleans to empty, such as text made only of zero-width
        // characters, which passes parseText's trim check; the whole trimmed text then becomes one
        // chapter.
        if (out.size() == 0) {
            Chapter c = new Chapter(); c.title = "全文"; c.text = text.trim();
            out.add(c);
        }
        return out;
    }

    private static Chapter segmentChapter(int idx, String body) {
        Chapter c = new Chapter();
        c.title = "第 " + (idx + 1) + " 段";
        c.text = body.trim();
        return c;
    }

    /** 超长章节切分 */
    private static List<Chapter> splitOverlong(List<Chapter> src, String bookId) {
        List<Chapter> out = new ArrayList<Chapter>(src.size());
        for (int i = 0; i < src.size(); i++) {
            Chapter c = src.get(i);
            if (c.text.length() <= TxtChapterRules.LONG_CHAPTER_SPLIT) { out.add(c); continue; }
            // Ceiling division: 42001 characters gives 9 pieces and pieceLen 42001/9+1 = 4667. The
            // +1 ensures 9 × 4667 covers the full length.
            int pieces = (c.text.length() + TxtChapterRules.FALLBACK_SEGMENT_CHARS - 1) / TxtChapterRules.FALLBACK_SEGMENT_CHARS;
            int pieceLen = c.text.length() / pieces + 1;
            int start = 0;
            // Cuts moved back to a newline can leave more pieces than announced, so the titles
            // are written once the real count is known.
            List<Chapter> parts = new ArrayList<Chapter>();
            while (start < c.text.length()) {
                int end = Math.min(c.text.length(), start + pieceLen);
                if (end < c.text.length()) {
                    // Moves the cut to just after the last newline at or before end, but only if
                    // that newline lies past the piece's midpoint; otherwise it cuts mid-line.
                    int nl = c.text.lastIndexOf('\n', end);
                    if (nl > start + pieceLen / 2) end = nl + 1;
                }
                Chapter piece = new Chapter();
                piece.text = c.text.substring(start, end).trim();
                // Whitespace-only pieces are dropped and take no number.
                if (piece.text.length() > 0) parts.add(piece);
                start = end;
            }
            for (int k = 0; k < parts.size(); k++) {
                parts.get(k).title = c.title + " (" + (k + 1) + "/" + parts.size() + ")";
            }
            out.addAll(parts);
        }
        return out;
    }

    /**
     * Index is 0-based in the final order, and the id is derived from bookId, title and text after
     * all splitting and title merging.
     */
    private static void reindex(List<Chapter> chapters, String bookId) {
        for (int i = 0; i < chapters.size(); i++) {
            Chapter c = chapters.get(i);
            c.index = i;
            c.id = Fingerprint.chapterId(bookId, c.title, c.text);
        }
    }

    /** 总字符数 */
    public static int countChars(List<Chapter> chapters) {
        // Sums each chapter's length() into an int.
        int n = 0;
        for (int i = 0; i < chapters.size(); i++) n += chapters.get(i).length();
        return n;
    }
}
