// Stand-in for the platform's option of a property tree build.
package kd.bos.metadata.treebuilder;

public class PropTreeBuildOption {
    private String currentEntity;
    private boolean includeEntry = true;

    public String getCurrentEntity() {
        return currentEntity;
    }

    public void setCurrentEntity(String currentEntity) {
        this.currentEntity = currentEntity;
    }

    public boolean isIncludeEntry() {
        return includeEntry;
    }

    public void setIncludeEntry(boolean includeEntry) {
        this.includeEntry = includeEntry;
    }
}
