package jalrelia;

import javax.microedition.lcdui.Font;

/**
 * A menu level: a title, a parent and a fixed number of children, with selection holding the index
 * of the chosen child.
 */
public class Generation {
    private String id;
    private String title;
    private String trimTitle;
    private String parentId;
    private int selection;
    
    private String[] childIds;
    private String[] childNames;
    private String[] childTrimNames;
    
    private static Font font;
    private static int maxWidth;
    
    // Special instance for showing "please wait" while waiting for data
    public static final Generation pleaseWaitGen = new Generation("wait", "Loading...", null, -1, 0);
    
    /**
     * Creates an instance for given count.
     * @param selection index of the selected child
     * @param count number of children
     */
    public Generation(String id, String title, String parentId, int selection, int count) {
        this.id = id;
        this.title = title;
        this.parentId = parentId;
        this.selection = selection;
        this.childIds = new String[count];
        this.childNames = new String[count];
        this.childTrimNames = new String[count];
    }
    
    /**
     * Sets some characteristics to calculate label.
     * @param font The font that will be used when drawing the label.
     * @param maxWidth The max width the label must fit into.
     */
    public static void setCharacteristics(Font font, int maxWidth) {
        Generation.font = font;
        Generation.maxWidth = maxWidth;
    }
    
    /**
     * Calculates a suitable label with given font and max length.
     */
    public static String calculateTrimName(String origString, String tail) {
        if (font.stringWidth(origString) <= maxWidth)
            return origString;
        int from = 0; // start index
        int to = origString.length(); // one past end index
        while (to > from) {
            int examineEnd = (to + from + 1) / 2;
            String examineString = origString.substring(0, examineEnd) + tail;
            int width = font.stringWidth(examineString);
            if (width <= maxWidth) {
                from = examineEnd;
                continue;
            }
            to = examineEnd - 1;
        }
        return origString.substring(0, to) + tail;
    }
    
    /**
     * Setup child attributes for a given childIndex.
     * @param id The id of the child
     * @param title The title of the child
     */
    public void setChild(int childIndex, String id, String title) {
        // childIndex must be below the count given to the constructor.
        childIds[childIndex] = id;
        childNames[childIndex] = title;
    }
    
    public String getId() {
        return id;
    }
    
    public String getTitle() {
        return title;
    }
    
    /**
     * Returns a trimmed version of the title that fits into the menu item area.
     */
    public String getTrimTitle() {
        if (trimTitle == null) {
            trimTitle = calculateTrimName(title, "...");
        }
        return trimTitle;
    }
    
    public String getParentId() {
        return parentId;
    }
    
    public int getSelection() {
        return selection;
    }
    
    public void setSelection(int selection) {
        this.selection = selection;
    }
    
    /**
     * The first match wins. An unknown id leaves selection unchanged.
     */
    public void setSelectedChild(String childId) {
        for (int i = 0; i < childIds.length; i++) {
            if (childIds[i] != null && childIds[i].equals(childId)) {
                selection = i;
                return;
            }
        }
    }
    
    public int getChildCount() {
        return childIds.length;
    }
    
    public String getChildId(int i) {
        return childIds[i];
    }
    public String getChildName(int i) {
        return childNames[i];
    }
    
    public String getChildTrimName(int i) {
        // Computed once per child and cached.
        if (childTrimNames[i] == null)
            childTrimNames[i] = calculateTrimName(childNames[i], "...");
        return childTrimNames[i];
    }
    
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("Generation: " + getTitle() + " (" + getId() + ")\n");
        for (int i = 0; i < getChildCount(); i++) {
            sb.append("   " + i + ": " + getChildName(i) + " (" + getChildId(i) + ")");
        }
        return sb.toString();
    }
}
