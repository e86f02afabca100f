/*
 * Parses the DATA section of an ISO 10303-21 text into a map from instance id to entity. read
 * first checks the header, then places a cursor just past "DATA;" and reads "#id = TYPE(args);"
 * instances until ENDSEC. All private parsers share the one cursor d_pos over d_text, and each
 * advances it past what it consumed. list and value call each other to handle nested lists. Every
 * syntax error becomes an IOException that gives the cursor offset.
 */
package melvotra.cad.in.ifc;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.TreeMap;
import java.util.List;
import java.util.Map;
import java.util.function.IntPredicate;
import java.util.regex.Pattern;

import melvotra.Intl;
import melvotra.util.TaskProgress;

/**
 * Reads the DATA section of an IFC file (ISO 10303-21 text). Values are String (enums keep their
 * dots, e.g. ".T."), Double, Integer (a #reference), List, or null ($ and *); a typed value such as
 * IFCLABEL('x') gives its inner value.
 */
class StepFile {
    /**
     * Whitespace may appear between the parentheses, and the match is searched for anywhere in the
     * text.
     */
    private static final Pattern IFC_SCHEMA = Pattern.compile("FILE_SCHEMA\\s*\\(\\s*\\(\\s*'IFC");

    /**
     * An entity instance: its type (upper case) and arguments.
     */
    static class Entity {
        final String type;
        final List<Object> args;

        Entity(String type, List<Object> args) {
            this.type = type;
            this.args = args;
        }
    }

    private final String d_text;
    /**
     * Each parse method reads from here and moves it forward, so the calls must follow the
     * grammar's order.
     */
    private int d_pos;

    private StepFile(String text, int pos) {
        d_text = text;
        d_pos = pos;
    }

    /** The entities in id order; throws CancellationException once p is cancelled. */
    static Map<Integer,Entity> read(TaskProgress p, String path) throws IOException {
        // ISO-8859-1 maps every byte to one char, so any content decodes and character offsets
        // equal byte offsets.
        String text = Files.readString(Paths.get(path), StandardCharsets.ISO_8859_1);
        int data = text.indexOf("DATA;");
        if (!text.startsWith("ISO-10303-21;") || !IFC_SCHEMA.matcher(text).find() || data < 0) {
            throw new IOException(Intl.intl("Not an IFC file."));
        }
        // Adding 5 skips the five characters of "DATA;".
        StepFile f = new StepFile(text, data + 5);
        // The TreeMap keeps ids sorted, and a repeated id replaces the earlier entity.
        Map<Integer,Entity> ents = new TreeMap<>();
        while (true) {
            p.checkCancelled();
            // Progress is the cursor's offset out of the text's length.
            p.setProgress(f.d_pos, text.length());
            // skip throws at end of text, so a DATA section without ENDSEC ends in a syntax error.
            f.skip();
            if (text.startsWith("ENDSEC", f.d_pos)) {
                return ents;
            }
            f.expect('#');
            int id = Integer.parseInt(f.run(Character::isDigit));
            f.skip();
            f.expect('=');
            f.skip();
            String type = f.run(c -> Character.isLetterOrDigit(c) || c == '_');
            ents.put(id, new Entity(type, f.list()));
            f.skip();
            f.expect(';');
        }
    }

    /**
     * Parses "(v, v, ...)" and leaves the cursor after ')'; "()" gives an empty list.
     */
    private List<Object> list() throws IOException {
        skip();
        expect('(');
        List<Object> lst = new ArrayList<>();
        skip();
        // An empty list is handled here because value() cannot parse a ')'.
        if (d_text.charAt(d_pos) == ')') {
            d_pos++;
            return lst;
        }
        while (true) {
            lst.add(value());
            skip();
            // After each value the next character must be ',' or ')'.
            char c = d_text.charAt(d_pos++);
            if (c == ')') {
                return lst;
            } else if (c != ',') {
                throw error();
            }
        }
    }

    private Object value() throws IOException {
        skip();
        char c = d_text.charAt(d_pos);
        if (c == '(') {
            return list();
        } else if (c == '$' || c == '*') {
            d_pos++;
            return null;
        } else if (c == '#') {
            d_pos++;
            // A reference such as "#45" gives Integer 45.
            return Integer.valueOf(run(Character::isDigit));
        } else if (c == '\'') {
            StringBuilder sb = new StringBuilder();
            while (true) {
                // A doubled quote stands for one quote: for 'it''s', "it" is appended, then the
                // second quote of the pair sends the loop round again with a quote added, then "s"
                // is appended, giving it's.
                int end = d_text.indexOf('\'', d_pos + 1);
                if (end < 0) {
                    throw error();
                }
                sb.append(d_text, d_pos + 1, end);
                d_pos = end + 1;
                if (d_pos >= d_text.length() || d_text.charAt(d_pos) != '\'') {
                    return sb.toString();
                }
                sb.append('\'');
            }
        } else if (c == '.' || c == '"') {
            int end = d_text.indexOf(c, d_pos + 1);
            if (end < 0) {
                throw error();
            }
            // Dots are kept (".T." gives ".T."), while double quotes are dropped.
            String s = d_text.substring(c == '.' ? d_pos : d_pos + 1, c == '.' ? end + 1 : end);
            d_pos = end + 1;
            return s;
        } else if (Character.isLetter(c)) {
            // The type name is discarded, so IFCLABEL('x') gives "x" and an empty argument list
            // gives null.
            run(ch -> Character.isLetterOrDigit(ch) || ch == '_');
            List<Object> typed = list();
            return typed.isEmpty() ? null : typed.get(0);
        }
        // Any other value is read as a number, so "1.5E-3" gives 0.0015 and "3" gives Double 3.0.
        String num = run(ch -> Character.isDigit(ch) || "+-.Ee".indexOf(ch) >= 0);
        try {
            return Double.valueOf(num);
        } catch (NumberFormatException ex) {
            throw error();
        }
    }

    /**
     * Returns the longest run at the cursor that passes the test, which may be empty.
     */
    private String run(IntPredicate chars) {
        int start = d_pos;
        while (d_pos < d_text.length() && chars.test(d_text.charAt(d_pos))) {
            d_pos++;
        }
        return d_text.substring(start, d_pos);
    }

    private void skip() throws IOException {
        while (d_pos < d_text.length()) {
            if (Character.isWhitespace(d_text.charAt(d_pos))) {
                d_pos++;
            } else if (d_text.startsWith("/*", d_pos)) {
                int end = d_text.indexOf("*/", d_pos + 2);
                if (end < 0) {
                    throw error();
                }
                d_pos = end + 2;
            } else {
                return;
            }
        }
        throw error();
    }

    private void expect(char c) throws IOException {
        if (d_text.charAt(d_pos) != c) {
            throw error();
        }
        d_pos++;
    }

    private IOException error() {
        // The offset counts characters from the start of the file.
        return new IOException(String.format(Intl.intl("Syntax error at character %d."), d_pos));
    }
}
