// Stand-in for the publisher's content server (its catalogue, accounts and page store), written from the client's calls.
// Loads stubs/data: titles.tsv, issues.tsv, accounts.tsv, config.tsv and pages/<siteId>.txt (formats in ContentServer).
package com.fenlarex.stubs.server;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

final class ContentData {
    record Title(int id, String name, String region) {
        String record() { return id + "\t" + name + "\t" + region; }
    }

    record Range(int location, int length) {
        boolean covers(int page) { return location <= page - 1 && page - 1 < location + length; }
        @Override public String toString() { return location + ":" + length; }
    }

    record Link(int kind, String arg, String label) {
        String line() { return "link\t" + kind + "\t" + arg + "\t" + label; }
    }

    record Page(String text, List<Link> links) {
        String content() {
            StringBuilder sb = new StringBuilder(text).append('\n');
            for (Link l : links) sb.append(l.line()).append('\n');
            return sb.toString();
        }
    }

    record Issue(int siteId, Title title, String name, int numPages, LocalDate coverDate, LocalDate publicationDate,
                 int supplementIndex, boolean hasZip, boolean autosync, List<Range> freeRanges, List<Page> pages) {
        boolean freePage(int page) { return freeRanges.stream().anyMatch(r -> r.covers(page)); }
    }

    record Account(String username, String password, boolean subscribed, boolean deletable, String storeToken) {
        boolean hasStoreSubscription() { return !"-".equals(storeToken); }
    }

    /** Newest first; a main issue before its supplements. */
    static final Comparator<Issue> NEWEST_FIRST = Comparator.comparing(Issue::publicationDate).reversed()
            .thenComparingInt(Issue::supplementIndex).thenComparingInt(Issue::siteId);

    final Map<Integer, Title> titles = new LinkedHashMap<>();
    final Map<Integer, Issue> issues = new LinkedHashMap<>();
    final Map<String, Account> accounts = new LinkedHashMap<>();
    final Map<String, String> config = new LinkedHashMap<>();

    ContentData(Path dir) throws IOException {
        for (String[] f : rows(dir.resolve("titles.tsv"), 3)) {
            Title t = new Title(Integer.parseInt(f[0]), f[1], f[2]);
            titles.put(t.id(), t);
        }
        for (String[] f : rows(dir.resolve("issues.tsv"), 10)) {
            int siteId = Integer.parseInt(f[0]);
            Title t = titles.get(Integer.parseInt(f[1]));
            if (t == null) throw new IOException("issue " + siteId + ": unknown title " + f[1]);
            List<Page> pages = pages(dir.resolve("pages").resolve(siteId + ".txt"));
            int numPages = Integer.parseInt(f[3]);
            if (pages.size() != numPages) throw new IOException("issue " + siteId + ": " + pages.size() + " pages in file, " + numPages + " in issues.tsv");
            issues.put(siteId, new Issue(siteId, t, f[2], numPages, LocalDate.parse(f[4]), LocalDate.parse(f[5]),
                    Integer.parseInt(f[6]), "1".equals(f[7]), "1".equals(f[8]), ranges(f[9]), pages));
        }
        for (String[] f : rows(dir.resolve("accounts.tsv"), 5)) {
            accounts.put(f[0], new Account(f[0], f[1], "1".equals(f[2]), "1".equals(f[3]), f[4]));
        }
        for (String[] f : rows(dir.resolve("config.tsv"), 2)) config.put(f[0], f[1]);
    }

    /** Non-empty lines not starting with '#', split on TAB, each with at least n non-empty fields. */
    private static List<String[]> rows(Path file, int n) throws IOException {
        List<String[]> out = new ArrayList<>();
        for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            if (line.isBlank() || line.startsWith("#")) continue;
            String[] f = line.split("\t", -1);
            if (f.length < n) throw new IOException(file + ": expected " + n + " fields: " + line);
            for (String s : f) if (s.isEmpty()) throw new IOException(file + ": empty field: " + line);
            out.add(f);
        }
        return out;
    }

    private static List<Range> ranges(String s) {
        List<Range> out = new ArrayList<>();
        if (s.equals("-")) return out;
        for (String r : s.split(",")) {
            String[] p = r.split(":");
            out.add(new Range(Integer.parseInt(p[0].trim()), Integer.parseInt(p[1].trim())));
        }
        return out;
    }

    /** One line per page: text, then optional groups of "link TAB kind TAB arg TAB label". */
    private static List<Page> pages(Path file) throws IOException {
        List<Page> out = new ArrayList<>();
        for (String[] f : rows(file, 1)) {
            List<Link> links = new ArrayList<>();
            for (int i = 1; i < f.length; i += 4) {
                if (i + 3 >= f.length || !"link".equals(f[i])) throw new IOException(file + ": bad link group: " + String.join("|", f));
                int kind = Integer.parseInt(f[i + 1]);
                if (kind < 0 || kind > 3) throw new IOException(file + ": bad link kind " + kind);
                links.add(new Link(kind, f[i + 2], f[i + 3]));
            }
            out.add(new Page(f[0], links));
        }
        return out;
    }

    synchronized Account login(String user, String pass) {
        Account a = accounts.get(user);
        return a != null && a.password().equals(pass) ? a : null;
    }

    synchronized Account byStoreToken(String token) {
        return accounts.values().stream().filter(a -> a.hasStoreSubscription() && a.storeToken().equals(token)).findFirst().orElse(null);
    }

    synchronized boolean delete(Account a) { return accounts.remove(a.username(), a); }

    synchronized boolean exists(Account a) { return accounts.get(a.username()) == a; }

    synchronized List<Account> accountList() { return new ArrayList<>(accounts.values()); }

    List<Issue> issuesOf(Title t) {
        return issues.values().stream().filter(i -> t == null || i.title().equals(t)).sorted(NEWEST_FIRST).collect(Collectors.toList());
    }
}
