/*
 * Checks that ObjectSelection offers the string flavor for its text and the given flavor for its
 * object, each only when that value is not null. Asking for a flavor it does not offer throws
 * UnsupportedFlavorException.
 */
package melvotra.io;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.UnsupportedFlavorException;

import org.junit.jupiter.api.Test;

class ObjectSelectionTest {

    @Test
    void offersTheFlavorsSetAndRefusesOthers() throws Exception {
        DataFlavor intFlavor = new DataFlavor(Integer.class, "number");
        ObjectSelection both = new ObjectSelection(42, "forty-two", intFlavor);
        // The string flavor is listed before the object's flavor.
        assertArrayEquals(new DataFlavor[] {DataFlavor.stringFlavor, intFlavor}, both.getTransferDataFlavors());
        assertEquals("forty-two", both.getTransferData(DataFlavor.stringFlavor));
        assertEquals(42, both.getTransferData(intFlavor));

        // A null object leaves only the string flavor.
        ObjectSelection text = new ObjectSelection(null, "only text", intFlavor);
        assertArrayEquals(new DataFlavor[] {DataFlavor.stringFlavor}, text.getTransferDataFlavors());
        assertFalse(text.isDataFlavorSupported(intFlavor));
        assertThrows(UnsupportedFlavorException.class, () -> text.getTransferData(intFlavor));

        // A null string leaves only the object's flavor, so asking for text throws.
        ObjectSelection object = new ObjectSelection(7, null, intFlavor);
        assertTrue(object.isDataFlavorSupported(intFlavor));
        assertFalse(object.isDataFlavorSupported(DataFlavor.stringFlavor));
        assertThrows(UnsupportedFlavorException.class, () -> object.getTransferData(DataFlavor.stringFlavor));
    }
}
