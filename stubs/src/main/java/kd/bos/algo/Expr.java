/* Stand-in for the absent platform: tokenizer and recursive-descent compiler of DataSet expressions over rows. */
package kd.bos.algo;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

final class Expr {
    /** Evaluates over a row's values. */
    interface Ev {
        Object eval(Object[] row);
    }

    /** A compiled expression: evaluator, inferred type, output name. */
    static final class Item {
        final Ev ev;
        final DataType type;
        final String name;

        Item(Ev ev, DataType type, String name) {
            this.ev = ev;
            this.type = type;
            this.name = name;
        }
    }

    /** An aggregate call met by executeSql: its value is read at row[base + index]. */
    static final class Agg {
        final String fn;
        final Ev arg;
        final DataType type;

        Agg(String fn, Ev arg, DataType type) {
            this.fn = fn;
            this.arg = arg;
            this.type = type;
        }
    }

    private static final class Node {
        final Ev ev;
        final DataType type;
        String field;
        boolean nullLit;

        Node(Ev ev, DataType type) {
            this.ev = ev;
            this.type = type;
        }
    }

    private static final class Tok {
        final char kind; // n number, s string, i identifier, o operator, e end
        final String text;
        final Object val;

        Tok(char kind, String text, Object val) {
            this.kind = kind;
            this.text = text;
            this.val = val;
        }
    }

    private final String src;
    private final List<Tok> toks;
    private final RowMeta meta;
    private final List<Agg> aggs;
    private int p;

    private Expr(String src, RowMeta meta, List<Agg> aggs) {
        this.src = src;
        this.toks = lex(src);
        this.meta = meta;
        this.aggs = aggs;
    }

    /** Compiles "expr [[as] alias]"; aggs collects sum/max/min/count/avg calls (null: not allowed). */
    static Item item(String text, RowMeta meta, List<Agg> aggs) {
        Expr x = new Expr(text, meta, aggs);
        Node n = x.or();
        String alias = null;
        if (x.kw("as")) {
            x.p++;
        }
        if (x.peek().kind == 'i' || x.peek().kind == 's') {
            alias = String.valueOf(x.toks.get(x.p++).val);
        }
        x.end();
        return new Item(n.ev, n.type, alias != null ? alias : n.field != null ? n.field : text.trim());
    }

    /** Compiles a condition; null and non-true values do not pass. */
    static Ev predicate(String text, RowMeta meta) {
        Expr x = new Expr(text, meta, null);
        Node n = x.or();
        x.end();
        return r -> truth(n.ev.eval(r));
    }

    /** Splits at top-level commas (outside quotes and parentheses). */
    static List<String> split(String s) {
        List<String> out = new ArrayList<>();
        int depth = 0;
        int start = 0;
        char quote = 0;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (quote != 0) {
                quote = c == quote ? 0 : quote;
            } else if (c == '\'' || c == '"') {
                quote = c;
            } else if (c == '(') {
                depth++;
            } else if (c == ')') {
                depth--;
            } else if (c == ',' && depth == 0) {
                out.add(s.substring(start, i));
                start = i + 1;
            }
        }
        out.add(s.substring(start));
        out.removeIf(t -> t.trim().isEmpty());
        return out;
    }

    static boolean truth(Object v) {
        return Boolean.TRUE.equals(Conv.bool(v));
    }

    // ---- tokenizer ----

    private static boolean idPart(char c) {
        return Character.isLetterOrDigit(c) || c == '_' || c == '.' || c == '$';
    }

    private static List<Tok> lex(String s) {
        List<Tok> out = new ArrayList<>();
        int i = 0;
        int n = s.length();
        while (i < n) {
            char c = s.charAt(i);
            if (Character.isWhitespace(c)) {
                i++;
            } else if (c == '\'' || c == '"') {
                StringBuilder sb = new StringBuilder();
                int j = i + 1;
                while (true) {
                    if (j >= n) {
                        throw new AlgoException("Unclosed string in: " + s);
                    }
                    char d = s.charAt(j);
                    if (d == c && j + 1 < n && s.charAt(j + 1) == c) {
                        sb.append(c);
                        j += 2;
                    } else if (d == c) {
                        break;
                    } else {
                        sb.append(d);
                        j++;
                    }
                }
                out.add(new Tok('s', s.substring(i, j + 1), sb.toString()));
                i = j + 1;
            } else if (Character.isDigit(c) || c == '.' && i + 1 < n && Character.isDigit(s.charAt(i + 1))) {
                int j = i;
                while (j < n && (Character.isDigit(s.charAt(j)) || s.charAt(j) == '.')) {
                    j++;
                }
                if (j + 1 < n && (s.charAt(j) == 'e' || s.charAt(j) == 'E')
                        && (Character.isDigit(s.charAt(j + 1)) || j + 2 < n && "+-".indexOf(s.charAt(j + 1)) >= 0
                        && Character.isDigit(s.charAt(j + 2)))) {
                    j += 2;
                    while (j < n && Character.isDigit(s.charAt(j))) {
                        j++;
                    }
                }
                String num = s.substring(i, j);
                Object v;
                if (j < n && (s.charAt(j) == 'L' || s.charAt(j) == 'l') && (j + 1 >= n || !idPart(s.charAt(j + 1)))) {
                    v = new BigDecimal(num).longValueExact();
                    j++;
                } else if (num.indexOf('.') >= 0 || num.indexOf('e') >= 0 || num.indexOf('E') >= 0) {
                    v = new BigDecimal(num);
                } else {
                    java.math.BigInteger b = new java.math.BigInteger(num);
                    v = b.bitLength() < 32 ? (Object) b.intValue() : b.bitLength() < 64 ? (Object) b.longValue() : new BigDecimal(b);
                }
                out.add(new Tok('n', num, v));
                i = j;
            } else if (Character.isLetter(c) || c == '_' || c == '$') {
                int j = i;
                while (j < n && idPart(s.charAt(j))) {
                    j++;
                }
                out.add(new Tok('i', s.substring(i, j), s.substring(i, j)));
                i = j;
            } else {
                String two = i + 1 < n ? s.substring(i, i + 2) : "";
                String op = "==".equals(two) || "!=".equals(two) || "<>".equals(two) || "<=".equals(two)
                        || ">=".equals(two) || "||".equals(two) || "&&".equals(two) ? two : String.valueOf(c);
                if ("(),+-*/%=<>!".indexOf(op.charAt(0)) < 0) {
                    throw new AlgoException("Unexpected '" + c + "' in: " + s);
                }
                out.add(new Tok('o', op, op));
                i += op.length();
            }
        }
        out.add(new Tok('e', "", null));
        return out;
    }

    // ---- parser ----

    private Tok peek() {
        return toks.get(p);
    }

    private boolean kw(String w) {
        return peek().kind == 'i' && peek().text.equalsIgnoreCase(w);
    }

    private boolean op(String o) {
        return peek().kind == 'o' && peek().text.equals(o);
    }

    private boolean acceptKw(String w) {
        boolean b = kw(w);
        p += b ? 1 : 0;
        return b;
    }

    private void expect(boolean ok, String what) {
        if (!ok) {
            throw new AlgoException("Expected " + what + " at '" + peek().text + "' in: " + src);
        }
        p++;
    }

    private void end() {
        if (peek().kind != 'e') {
            throw new AlgoException("Unexpected '" + peek().text + "' in: " + src);
        }
    }

    private static Node bool(Ev ev) {
        return new Node(ev, DataType.BooleanType);
    }

    private Node or() {
        Node l = and();
        while (kw("or") || op("||")) {
            p++;
            Node a = l;
            Node b = and();
            l = bool(r -> truth(a.ev.eval(r)) || truth(b.ev.eval(r)));
        }
        return l;
    }

    private Node and() {
        Node l = not();
        while (kw("and") || op("&&")) {
            p++;
            Node a = l;
            Node b = not();
            l = bool(r -> truth(a.ev.eval(r)) && truth(b.ev.eval(r)));
        }
        return l;
    }

    private Node not() {
        if (op("!") || kw("not")) {
            p++;
            Node x = not();
            return bool(r -> !truth(x.ev.eval(r)));
        }
        return cmp();
    }

    private Node cmp() {
        Node l = add();
        if (acceptKw("is")) {
            boolean neg = acceptKw("not");
            expect(kw("null"), "null");
            return bool(r -> (l.ev.eval(r) == null) != neg);
        }
        boolean neg = kw("not") && toks.get(p + 1).kind == 'i' && toks.get(p + 1).text.equalsIgnoreCase("in");
        if (neg || kw("in")) {
            p += neg ? 2 : 1;
            expect(op("("), "(");
            List<Node> items = new ArrayList<>();
            do {
                items.add(add());
            } while (op(",") && p++ >= 0);
            expect(op(")"), ")");
            return bool(r -> {
                Object v = l.ev.eval(r);
                if (v == null) {
                    return false;
                }
                for (Node it : items) {
                    Object w = it.ev.eval(r);
                    if (w != null && Conv.compare(v, w) == 0) {
                        return !neg;
                    }
                }
                return neg;
            });
        }
        if (peek().kind == 'o' && "= == != <> < <= > >=".contains(peek().text) && !"!".equals(peek().text)) {
            String o = toks.get(p++).text;
            Node rt = add();
            if (l.nullLit || rt.nullLit) {
                Node x = l.nullLit ? rt : l;
                boolean eq = o.equals("=") || o.equals("==");
                return bool(r -> (x.ev.eval(r) == null) == eq);
            }
            return bool(r -> {
                Object a = l.ev.eval(r);
                Object b = rt.ev.eval(r);
                if (a == null || b == null) {
                    return false;
                }
                int c = Conv.compare(a, b);
                switch (o) {
                    case "=": case "==": return c == 0;
                    case "!=": case "<>": return c != 0;
                    case "<": return c < 0;
                    case "<=": return c <= 0;
                    case ">": return c > 0;
                    default: return c >= 0;
                }
            });
        }
        return l;
    }

    private static boolean integral(DataType t) {
        return t == DataType.LongType || t == DataType.IntegerType;
    }

    private Node add() {
        Node l = mul();
        while (op("+") || op("-")) {
            l = arith(l, toks.get(p++).text.charAt(0), mul());
        }
        return l;
    }

    private Node mul() {
        Node l = unary();
        while (op("*") || op("/") || op("%")) {
            l = arith(l, toks.get(p++).text.charAt(0), unary());
        }
        return l;
    }

    private static Node arith(Node a, char o, Node b) {
        DataType t = o != '/' && integral(a.type) && integral(b.type) ? DataType.LongType : DataType.BigDecimalType;
        return new Node(r -> {
            BigDecimal x = Conv.big(a.ev.eval(r));
            BigDecimal y = Conv.big(b.ev.eval(r));
            if (x == null || y == null || (o == '/' || o == '%') && y.signum() == 0) {
                return null;
            }
            BigDecimal z = o == '+' ? x.add(y) : o == '-' ? x.subtract(y) : o == '*' ? x.multiply(y)
                    : o == '/' ? x.divide(y, MathContext.DECIMAL128) : x.remainder(y);
            return Conv.to(t, z.scale() < 0 ? z.setScale(0) : z);
        }, t);
    }

    private Node unary() {
        if (op("-")) {
            p++;
            Node x = unary();
            return new Node(r -> {
                Object v = x.ev.eval(r);
                return v == null ? null : Conv.to(x.type, Conv.big(v).negate());
            }, x.type);
        }
        if (op("+")) {
            p++;
        }
        return primary();
    }

    private Node primary() {
        Tok t = toks.get(p++);
        if (t.kind == 'o' && t.text.equals("(")) {
            Node n = or();
            expect(op(")"), ")");
            return n;
        }
        if (t.kind == 'n' || t.kind == 's') {
            Object v = t.val;
            return new Node(r -> v, Conv.typeOf(v));
        }
        if (t.kind != 'i') {
            p--;
            throw new AlgoException("Unexpected '" + t.text + "' in: " + src);
        }
        String w = t.text.toLowerCase(Locale.ROOT);
        if (w.equals("null")) {
            Node n = new Node(r -> null, null);
            n.nullLit = true;
            return n;
        }
        if (w.equals("true") || w.equals("false")) {
            Boolean b = Boolean.valueOf(w);
            return new Node(r -> b, DataType.BooleanType);
        }
        if (w.equals("case")) {
            return caseWhen();
        }
        if (op("(")) {
            p++;
            return call(w);
        }
        int idx = meta.getFieldIndex(t.text, false);
        if (idx < 0) {
            throw new AlgoException("Field " + t.text + " not found in " + meta + " (expression: " + src + ")");
        }
        Node n = new Node(r -> r[idx], meta.getField(idx).getDataType());
        n.field = t.text;
        return n;
    }

    private Node caseWhen() {
        Node operand = kw("when") ? null : or();
        List<Node> conds = new ArrayList<>();
        List<Node> vals = new ArrayList<>();
        while (acceptKw("when")) {
            Node c = or();
            if (operand != null) {
                Node c0 = c;
                c = bool(r -> {
                    Object a = operand.ev.eval(r);
                    Object b = c0.ev.eval(r);
                    return a != null && b != null && Conv.compare(a, b) == 0;
                });
            }
            conds.add(c);
            expect(kw("then"), "then");
            vals.add(or());
        }
        Node els = acceptKw("else") ? or() : null;
        expect(kw("end"), "end");
        List<Node> all = new ArrayList<>(vals);
        if (els != null) {
            all.add(els);
        }
        DataType t = unify(all);
        return new Node(r -> {
            for (int i = 0; i < conds.size(); i++) {
                if (truth(conds.get(i).ev.eval(r))) {
                    return Conv.to(t, vals.get(i).ev.eval(r));
                }
            }
            return els == null ? null : Conv.to(t, els.ev.eval(r));
        }, t);
    }

    private static int rank(DataType t) {
        return t == DataType.IntegerType ? 1 : t == DataType.LongType ? 2
                : t == DataType.BigDecimalType || t == DataType.DoubleType ? 3 : 0;
    }

    /** Numeric branches widen to the widest one; otherwise the first typed branch decides. */
    private static DataType unify(List<Node> nodes) {
        DataType first = null;
        int best = 0;
        boolean numeric = true;
        for (Node n : nodes) {
            if (n.type == null) {
                continue;
            }
            first = first == null ? n.type : first;
            numeric &= rank(n.type) > 0;
            best = Math.max(best, rank(n.type));
        }
        if (first == null) {
            return DataType.StringType;
        }
        if (!numeric) {
            return first;
        }
        return best == 1 ? DataType.IntegerType : best == 2 ? DataType.LongType : DataType.BigDecimalType;
    }

    private Node call(String fn) {
        if (fn.equals("cast")) {
            Node x = or();
            expect(kw("as"), "as");
            DataType t = typeNamed(toks.get(p++).text);
            expect(op(")"), ")");
            return new Node(r -> Conv.to(t, x.ev.eval(r)), t);
        }
        List<Node> args = new ArrayList<>();
        if (!op(")")) {
            do {
                args.add(or());
            } while (op(",") && p++ >= 0);
        }
        expect(op(")"), ")");
        switch (fn) {
            case "abs": {
                Node x = args.get(0);
                DataType t = rank(x.type) > 0 ? x.type : DataType.BigDecimalType;
                return new Node(r -> {
                    BigDecimal v = Conv.big(x.ev.eval(r));
                    return v == null ? null : Conv.to(t, v.abs());
                }, t);
            }
            case "concat":
                return new Node(r -> {
                    StringBuilder sb = new StringBuilder();
                    for (Node a : args) {
                        Object v = a.ev.eval(r);
                        sb.append(v == null ? "" : Conv.str(v));
                    }
                    return sb.toString();
                }, DataType.StringType);
            case "sum": case "max": case "min": case "count": case "avg": {
                if (aggs == null) {
                    throw new AlgoException(fn + "() is only allowed in executeSql: " + src);
                }
                Node x = args.get(0);
                DataType t = fn.equals("count") ? DataType.LongType : fn.equals("avg") ? DataType.BigDecimalType
                        : fn.equals("sum") ? (integral(x.type) ? DataType.LongType : DataType.BigDecimalType) : x.type;
                aggs.add(new Agg(fn, x.ev, t));
                int k = meta.getFieldCount() + aggs.size() - 1;
                Node n = new Node(r -> r[k], t);
                n.field = x.field;
                return n;
            }
            default:
                throw new AlgoException("Unknown function " + fn + " in: " + src);
        }
    }

    private DataType typeNamed(String name) {
        switch (name.toLowerCase(Locale.ROOT)) {
            case "long": return DataType.LongType;
            case "int": case "integer": return DataType.IntegerType;
            case "string": case "varchar": return DataType.StringType;
            case "bigdecimal": case "decimal": return DataType.BigDecimalType;
            case "double": return DataType.DoubleType;
            case "boolean": return DataType.BooleanType;
            case "date": return DataType.DateType;
            case "timestamp": return DataType.TimestampType;
            default: throw new AlgoException("Unknown type " + name + " in: " + src);
        }
    }

    /** Aggregates one group's rows. */
    static Object aggregate(Agg a, List<Object[]> rows) {
        BigDecimal sum = null;
        Object best = null;
        long count = 0;
        for (Object[] row : rows) {
            Object v = a.arg.eval(row);
            if (v == null) {
                continue;
            }
            count++;
            if (a.fn.equals("sum") || a.fn.equals("avg")) {
                sum = sum == null ? Conv.big(v) : sum.add(Conv.big(v));
            } else if (best == null || Conv.compare(v, best) * (a.fn.equals("min") ? -1 : 1) > 0) {
                best = v;
            }
        }
        switch (a.fn) {
            case "count": return count;
            case "sum": return Conv.to(a.type, sum);
            case "avg": return sum == null ? null : sum.divide(BigDecimal.valueOf(count), MathContext.DECIMAL128);
            default: return best;
        }
    }
}
