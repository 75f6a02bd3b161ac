/*
 * Holds one camera's id, display name, parent id and neighbour ids, and serialises the first three
 * to a byte stream as length-prefixed strings, so an instance built from a stream has null
 * neighbours. The trimmed name is computed lazily with the font and width set through
 * Generation.setCharacteristics.
 */
package jalrelia;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class CameraInfo {
    private String id;
    private String name;
    private String trimName;
    private String parentId;
    private String nextId;
    private String prevId;
    
    public CameraInfo(String id, String name, String parentId, String prevId, String nextId) {
        this.id = id;
        this.name = name;
        this.parentId = parentId;
        this.nextId = nextId;
        this.prevId = prevId;
    }
    
    /**
     * Reads the fields in the same order that write emits them: id, name, parent id.
     */
    public CameraInfo(ByteArrayInputStream is) throws IOException {
        id = readString(is);
        name = readString(is);
        parentId = readString(is);
        nextId = null;
        prevId = null;
    }
    
    public void write(ByteArrayOutputStream os) throws IOException {
        writeString(os, id);
        writeString(os, name);
        writeString(os, parentId);
    }
    
    private static void writeString(ByteArrayOutputStream os, String msg) throws IOException {
        byte[] bytes = msg.getBytes();
        int length = bytes.length;
        // Only the low eight bits of the length are written, giving the one-byte prefix that
        // readString expects; "Cam1" becomes byte 4 followed by its four bytes.
        os.write(length);
        os.write(bytes, 0, length);
    }
    
    private static String readString(ByteArrayInputStream is) throws IOException {
        int length = is.read();
        byte[] bytes = new byte[length];
        is.read(bytes, 0, length);
        return new String(bytes);
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }
    
    public String getTrimName() {
        // Cached after the first call, so later font or width changes do not alter it.
        if (trimName == null)
            trimName = Generation.calculateTrimName(name, "...");
        return trimName;
    }

    public String getParentId() {
        return parentId;
    }

    public String getNextId() {
        return nextId;
    }

    public String getPrevId() {
        return prevId;
    }
    
    public String toString() {
        return "Camera " + getName() + " (" + getId() + ")  " + getPrevId() + "<--o-->" + getNextId();
    }
}
