/*
 * Stores trees for two users with TreeListDao. It checks that a user's trees come back sorted by
 * their order value as a number, that order and label updates touch only the user and tree named,
 * and that deletes remove one tree or all. tree() fills every column so that one read-back can
 * show each field survives. ids() joins the ids in list order for short assertions.
 */
package me.solrelor.db;

import static org.junit.Assert.assertEquals;

import com.example.treeaddwritedemo.util.Tree;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TreeListDaoTest {

    private static Tree tree(String id, String label, String order) {
        Tree tree = new Tree();
        tree.setId(id);
        tree.setLabel(label);
        tree.setDisplay_name("Tree " + id);
        tree.setType("1");
        tree.setIs_main("0");
        tree.setIs_owner("1");
        tree.setCode("INV" + id);
        tree.setOrder(order);
        tree.setNum_member("3");
        tree.setNum_image("25");
        return tree;
    }

    private static String ids(List<Tree> trees) {
        StringBuilder sb = new StringBuilder();
        for (Tree tree : trees) {
            sb.append(tree.getId()).append(' ');
        }
        return sb.toString().trim();
    }

    @Test
    public void userTreesComeBackInTreeOrderAndFollowLabelAndDelete() {
        TreeListDao dao = new TreeListDao(RuntimeEnvironment.getApplication());
        dao.addTreeName(tree("12", "", "10"), "7");
        dao.addTreeName(tree("13", "", "2"), "7");
        // The invited tree goes in through its own method, yet it is listed with the user's other
        // trees.
        dao.addInviteTreeName(tree("14", "", "0"), "7");
        dao.addTreeName(tree("15", "", "1"), "8");

        List<Tree> trees = dao.showAllTree("7");
        // Orders 10, 2 and 0 come back as 14 (0), 13 (2), 12 (10); a text sort would give 14, 12,
        // 13, so this checks the numeric order.
        assertEquals("14 13 12", ids(trees));
        Tree last = trees.get(2);
        assertEquals("Tree 12", last.getDisplay_name());
        assertEquals("1", last.getType());
        assertEquals("0", last.getIs_main());
        assertEquals("1", last.getIs_owner());
        assertEquals("INV12", last.getCode());
        assertEquals("3", last.getNum_member());
        assertEquals("25", last.getNum_image());

        // Moving tree 14 to order 20 puts it last: 13 (2), 12 (10), 14 (20).
        dao.updateDataOrder("20", "7", "14");
        dao.updateDataLabel("Ours", "7", "13");
        trees = dao.showAllTree("7");
        assertEquals("13 12 14", ids(trees));
        assertEquals("Ours", trees.get(0).getLabel());
        // Only tree 13's label changed; tree 12 keeps its empty one.
        assertEquals("", trees.get(1).getLabel());

        dao.deleteTreeName("12");
        assertEquals("13 14", ids(dao.showAllTree("7")));
        assertEquals("15", ids(dao.showAllTree("8")));
        // deleteTrees takes no user and empties user 8's list too.
        dao.deleteTrees();
        assertEquals(0, dao.showAllTree("8").size());
    }
}
