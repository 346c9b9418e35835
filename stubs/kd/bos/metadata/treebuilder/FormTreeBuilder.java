// Stand-in for the platform's property tree builder: the entity as root, a child per field (the entries' fields too, unless left out).
package kd.bos.metadata.treebuilder;

import kd.bos.entity.MainEntityType;
import kd.bos.entity.tree.TreeNode;

public class FormTreeBuilder {
    public static TreeNode buildDynamicPropertyTree(MainEntityType type, PropTreeBuildOption option) {
        TreeNode root = new TreeNode(option.getCurrentEntity(), type.getName());
        (option.isIncludeEntry() ? type.getAllFields() : type.getFields()).forEach((key, p) -> root.getChildren().add(new TreeNode(key, p.getDisplayName().getLocaleValue())));
        return root;
    }
}
