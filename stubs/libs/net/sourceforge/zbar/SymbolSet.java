package net.sourceforge.zbar;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Stand-in for the barcode library's SymbolSet, written from this app's calls: the codes one scan
 * decoded.
 */
public class SymbolSet implements Iterable<Symbol> {

    private final List<Symbol> symbols = new ArrayList<>();

    SymbolSet() {
    }

    void add(Symbol symbol) {
        symbols.add(symbol);
    }

    int size() {
        return symbols.size();
    }

    @Override
    public Iterator<Symbol> iterator() {
        return symbols.iterator();
    }

    /** Drops the symbols. */
    public void destroy() {
        symbols.clear();
    }
}
