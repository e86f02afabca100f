/*
 * Wraps a serializable object, a string, or both as clipboard contents, offering the string under
 * the standard string flavor and the object under the flavor given at construction. A flavor is
 * advertised and served only when its value is non-null, so passing null for either drops that
 * flavor.
 */
package melvotra.io;

import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;
import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;

public class ObjectSelection implements Transferable, ClipboardOwner {

    private DataFlavor d_serializedFlavor;
    private Serializable d_object;
    private String d_string;
    
    public ObjectSelection(Serializable object, String string, DataFlavor serializedFlavor) {
            this.d_object = object;
            this.d_string = string;
            this.d_serializedFlavor = serializedFlavor;
    }
  
    public DataFlavor[] getTransferDataFlavors() {
            List<DataFlavor> list = new LinkedList<DataFlavor>();
            // Transferable consumers treat this array as ordered by preference, so the text form
            // comes ahead of the object.
            if (d_string!=null) list.add(DataFlavor.stringFlavor);
            if (d_object!=null) list.add(d_serializedFlavor);
            return list.toArray(new DataFlavor[list.size()]);
    }

    public boolean isDataFlavorSupported(DataFlavor flavor) {
            if (
                    ( d_object!=null && flavor.match(d_serializedFlavor) )
                    || ( d_string!=null && flavor.match(DataFlavor.stringFlavor) )
            ) return true;
            return false;
    }

    public Object getTransferData(DataFlavor flavor)
            throws UnsupportedFlavorException, IOException {
            // Text is checked first; a flavor that matches neither available value ends in
            // UnsupportedFlavorException.
            if (flavor.match(DataFlavor.stringFlavor) && d_string!=null) {
                    return d_string;
            }
    
            else if (flavor.match(d_serializedFlavor) && d_object!=null) {
                    return d_object;
            }

            else throw new UnsupportedFlavorException(flavor);
    }

    /**
     * Nothing is held that needs releasing when another owner takes the clipboard.
     */
    public void lostOwnership(Clipboard clip, Transferable cont) { }
    
}
