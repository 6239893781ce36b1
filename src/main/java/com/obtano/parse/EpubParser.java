/*
 * Reads an EPUB as a zip. It locates the OPF package file, reads the title and creator, maps
 * manifest ids to zip paths, then walks the spine in order and turns each referenced document into
 * a Chapter with HtmlStripper. All zip lookups go through one index that tolerates case, leading
 * slashes, "./" segments and URL encoding. The zip stays open for the whole parse and is closed in
 * a finally block. XML is read namespace-unaware, so element names keep their prefixes and are
 * matched by hand.
 */
package com.obtano.parse;

import com.obtano.model.Chapter;
import com.obtano.util.Fingerprint;
import com.obtano.util.HtmlStripper;
import com.obtano.util.Io;
import com.obtano.util.SafeName;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * EPUB 解析：无第三方依赖，用 java.util.zip 读 EPUB 本质上是 zip 包。
 *
 * 流程：
 *  1. META-INF/container.xml → rootfile 的 full-path（OPF 路径）；找不到则取 zip 里第一个 .opf。
 *  2. 读 OPF：
 *     - manifest：id → href（相对 OPF 目录）。
 *     - spine：itemref → idref 指向正文文档（按顺序，跳过 linear="no"）。
 *     - metadata：取 dc:title / dc:creator。
 *  3. 按 spine 顺序读每个正文文档，HtmlStripper 转纯文本，
 *     标题取 HtmlStripper.extractTitle（没有就用正文首行/序号）。
 *  4. 章节 id = Fingerprint.chapterId(书名, 章节标题, 正文)。
 *
 * 若只得到 1 个章节，会用 TxtParser 尝试再细分（单文档多章）。
 */
public final class EpubParser {

    private EpubParser() {
    }

    public static final class Result {
        public String title = "";
        public String author = "";
        public List<Chapter> chapters = new ArrayList<>();
    }

    /** 解析 EPUB 文件（zip）。fallbackTitle 在元数据无标题时使用。 */
    public static Result parse(File epub, String fallbackTitle) throws IOException {
        Result out = new Result();
        ZipFile zf = null;
        try {
            zf = new ZipFile(epub);
            // entry 名索引（兼容大小写/前导 ./）
            Map<String, ZipEntry> index = indexEntries(zf);

            String opfPath = findOpfPath(zf, index);
            if (opfPath == null) {
                throw new IOException("EPUB 缺少 META-INF/container.xml 或 rootfile");
            }
            byte[] opfBytes = readEntry(zf, index, opfPath);
            if (opfBytes == null) {
                throw new IOException("EPUB 无法读取 OPF: " + opfPath);
            }
            Document opf = newDocument(opfBytes);
            Element root = opf.getDocumentElement();

            // Every relative manifest href is joined to this folder; an OPF at the zip root gives
            // an empty folder, and its hrefs are used as they are.
            String opfDir = parentPath(opfPath);

            // metadata
            out.title = readDc(root, "title");
            out.author = readDc(root, "creator");
            if (out.title.length() == 0) {
                out.title = fallbackTitle;
            }

            // manifest id → href
            Map<String, String> idToHref = new HashMap<>();
            // Items are matched by exact tag name across the whole OPF, and a later item with a
            // repeated id overwrites the earlier href.
            NodeList items = root.getElementsByTagName("item");
            for (int i = 0; i < items.getLength(); i++) {
                Node n = items.item(i);
                if (!(n instanceof Element)) continue;
                Element el = (Element) n;
                String id = el.getAttribute("id");
                String href = el.getAttribute("href");
                if (id.length() > 0 && href.length() > 0) {
                    idToHref.put(id, resolveHref(opfDir, href));
                }
            }

            // spine → idref 顺序
            List<String> spineIdrefs = new ArrayList<>();
            NodeList spines = root.getElementsByTagName("spine");
            if (spines.getLength() > 0) {
                // Only the first spine element is read, and itemrefs with linear="no" in any
                // letter case are skipped. The list holds idrefs, which are turned into paths
                // through idToHref below.
                Element spine = (Element) spines.item(0);
                NodeList itemrefs = spine.getElementsByTagName("itemref");
                for (int i = 0; i < itemrefs.getLength(); i++) {
                    Node n = itemrefs.item(i);
                    if (!(n instanceof Element)) continue;
                    Element ir = (Element) n;
                    String linear = ir.getAttribute("linear");
                    if (linear.equalsIgnoreCase("no")) continue;
                    String idref = ir.getAttribute("idref");
                    if (idref.length() > 0) spineIdrefs.add(idref);
                }
            }
            // spine 为空时退化为 manifest 的全部条目
            if (spineIdrefs.isEmpty()) {
                // HashMap key order is unspecified, so in this fallback the chapter order does not
                // follow the manifest order.
                spineIdrefs.addAll(idToHref.keySet());
            }

            // 读各文档正文
            List<Chapter> chapters = new ArrayList<>();
            for (int i = 0; i < spineIdrefs.size(); i++) {
                String idref = spineIdrefs.get(i);
                // Unknown idrefs, missing entries and undecodable bytes are skipped silently
                // rather than failing the whole book. Every document is decoded as UTF-8
                // regardless of any encoding it declares.
                String href = idToHref.get(idref);
                if (href == null) continue;
                byte[] htmlBytes = readEntry(zf, index, href);
                if (htmlBytes == null) continue;
                String html;
                try {
                    html = new String(htmlBytes, "UTF-8");
                } catch (Exception e) {
                    continue;
                }
                String text = HtmlStripper.strip(html);
                // A page whose stripped text, once newlines are removed and the ends trimmed, has
                // fewer than two characters produces no chapter.
                if (text.replace("\n", "").trim().length() < 2) continue;  // 跳过空壳页
                String title = HtmlStripper.extractTitle(html);
                if (title.length() == 0) {
                    title = firstLineAsTitle(text, i);
                }
                Chapter c = new Chapter();
                c.title = SafeName.title(title, 60);
                c.text = text;
                chapters.add(c);
            }
            if (chapters.isEmpty()) {
                throw new IOException("EPUB spine 里没有找到任何可读文本");
            }
            // 单文档多章：尝试用 TxtParser 按正文再细分
            if (chapters.size() == 1) {
                // A lone document may hold a whole book, so TxtParser re-splits its text using the
                // book title. Its result replaces the single chapter only when it yields more than
                // one piece.
                List<Chapter> split = TxtParser.parseText(chapters.get(0).text, out.title, false);
                if (split.size() > 1) chapters = split;
            }
            // 赋 index + id
            for (int i = 0; i < chapters.size(); i++) {
                Chapter c = chapters.get(i);
                c.index = i;
                // Ids are set here for every chapter, replacing any id the split produced, and
                // they depend on the book title as well as on the chapter's own title and text.
                c.id = Fingerprint.chapterId(out.title, c.title, c.text);
            }
            out.chapters = chapters;
            return out;
        } finally {
            if (zf != null) try {
                zf.close();
            } catch (Exception ignored) {
            }
        }
    }

    // ---------- 内部 ----------

    private static Map<String, ZipEntry> indexEntries(ZipFile zf) {
        // Each entry is stored under its raw name and under its normalized form, so a lookup can
        // match either one. When two names normalize alike, the later entry owns the normalized
        // key.
        Map<String, ZipEntry> map = new HashMap<>();
        Enumeration<? extends ZipEntry> en = zf.entries();
        while (en.hasMoreElements()) {
            ZipEntry e = en.nextElement();
            String name = e.getName();
            map.put(name, e);
            map.put(normalizeKey(name), e);
        }
        return map;
    }

    /**
     * Removes one leading slash, every "./" substring and letter case; for example,
     * "/OEBPS/./Text/Ch1.xhtml" becomes "oebps/text/ch1.xhtml".
     */
    private static String normalizeKey(String name) {
        String n = name;
        if (n.startsWith("/")) n = n.substring(1);
        n = n.replace("./", "");
        return n.toLowerCase();
    }

    /**
     * Tries four keys in order and returns the first hit: the raw path, the normalized path, the
     * URL-decoded path, then the decoded and normalized path. A decoding error ends the search
     * with null.
     */
    private static ZipEntry entry(Map<String, ZipEntry> index, String path) {
        if (path == null || path.length() == 0) return null;
        ZipEntry e = index.get(path);
        if (e != null) return e;
        e = index.get(normalizeKey(path));
        if (e != null) return e;
        try {
            String dec = URLDecoder.decode(path, "UTF-8");
            e = index.get(dec);
            if (e != null) return e;
            return index.get(normalizeKey(dec));
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Returns null both for a missing entry and for any read failure, and closes the stream in
     * every case. Callers treat null as a skipped page, or as a fatal error for the OPF.
     */
    private static byte[] readEntry(ZipFile zf, Map<String, ZipEntry> index, String path) {
        ZipEntry e = entry(index, path);
        if (e == null) return null;
        InputStream in = null;
        try {
            in = zf.getInputStream(e);
            return Io.readAll(in);
        } catch (Exception ex) {
            return null;
        } finally {
            Io.close(in);
        }
    }

    /** 从 container.xml 取 OPF 路径；失败则扫全 zip 找 .opf。 */
    private static String findOpfPath(ZipFile zf, Map<String, ZipEntry> index) {
        // The first rootfile with a non-empty full-path wins. A container.xml that is missing or
        // fails to parse is ignored, and the search falls back to the first entry name ending in
        // .opf in zip order.
        byte[] cx = readEntry(zf, index, "META-INF/container.xml");
        if (cx != null) {
            try {
                Document doc = newDocument(cx);
                NodeList rf = doc.getElementsByTagName("rootfile");
                for (int i = 0; i < rf.getLength(); i++) {
                    Node n = rf.item(i);
                    if (!(n instanceof Element)) continue;
                    String fp = ((Element) n).getAttribute("full-path");
                    if (fp != null && fp.length() > 0) return fp;
                }
            } catch (Exception ignored) {
            }
        }
        // 兜底：找第一个 .opf
        Enumeration<? extends ZipEntry> en = zf.entries();
        while (en.hasMoreElements()) {
            ZipEntry e = en.nextElement();
            String name = e.getName();
            if (name.toLowerCase().endsWith(".opf")) return name;
        }
        return null;
    }

    private static Document newDocument(byte[] xml) throws IOException {
        try {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            f.setNamespaceAware(false);
            // 禁止 DOCTYPE 与外部实体；不支持该特性的解析器忽略
            try {
                f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            } catch (Exception ignored) {
            }
            try {
                f.setFeature("http://xml.org/sax/features/external-general-entities", false);
            } catch (Exception ignored) {
            }
            DocumentBuilder b = f.newDocumentBuilder();
            return b.parse(new ByteArrayInputStream(xml));
        } catch (IOException ioe) {
            throw ioe;
        } catch (Exception e) {
            throw new IOException("XML 解析失败: " + e.getMessage());
        }
    }

    private static String readDc(Element root, String local) {
        // 取 dc:title / dc:creator（不开命名空间，按标签尾匹配）
        NodeList all = root.getElementsByTagName("*");
        for (int i = 0; i < all.getLength(); i++) {
            Node n = all.item(i);
            String name = n.getNodeName();
            if (name == null) continue;
            // name 可能是 dc:title 或 title
            String tail = name;
            int colon = tail.indexOf(':');
            if (colon >= 0) tail = tail.substring(colon + 1);
            if (tail.equalsIgnoreCase(local)) {
                String v = n.getTextContent();
                if (v != null) {
                    v = v.trim();
                    if (v.length() > 0) return SafeName.title(v, 80);
                }
            }
        }
        return "";
    }

    /** 解析相对路径（基于 opfDir），处理 . .. 与 url 编码。 */
    public static String resolveHref(String opfDir, String href) {
        String h = href;
        try {
            // A plus sign is a plus in a path, not the space it means in a form.
            h = URLDecoder.decode(h.replace("+", "%2B"), "UTF-8");
        } catch (Exception ignored) {
        }
        h = h.replace('\\', '/');
        while (h.startsWith("./")) h = h.substring(2);
        // A leading slash marks a path from the zip root. It is returned without the slash and
        // without resolving any . or .. segments.
        if (h.startsWith("/")) return h.substring(1);
        String base = opfDir == null ? "" : opfDir;
        String combined = base.length() == 0 ? h : base + "/" + h;
        // 规范化 . 与 ..
        String[] parts = combined.split("/");
        List<String> stack = new ArrayList<>();
        for (String p : parts) {
            if (p.length() == 0 || p.equals(".")) continue;
            if (p.equals("..")) {
                if (!stack.isEmpty()) stack.remove(stack.size() - 1);
            } else {
                stack.add(p);
            }
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < stack.size(); i++) {
            if (i > 0) sb.append('/');
            sb.append(stack.get(i));
        }
        return sb.toString();
    }

    /**
     * Returns the text before the last slash: "OEBPS/content.opf" gives "OEBPS", and a bare name
     * gives "".
     */
    private static String parentPath(String p) {
        if (p == null) return "";
        int i = p.lastIndexOf('/');
        if (i < 0) return "";
        return p.substring(0, i);
    }

    /** 没有标题时，用正文首行当标题；正文全空则用序号。 */
    private static String firstLineAsTitle(String text, int idx) {
        // Lines are trimmed, and the first non-empty one goes through SafeName.title with a limit
        // of 30. Only text with no such line gets the 1-based "第 n 节" label.
        String[] lines = text.split("\n");
        for (String l : lines) {
            l = l.trim();
            if (l.length() > 0) {
                return SafeName.title(l, 30);
            }
        }
        return "第 " + (idx + 1) + " 节";
    }
}
