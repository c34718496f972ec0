/*
 * Caches a parsed member reply under a tree id with MemberInfoDao and checks isExist before and
 * after. It also checks that the users read back keep the reply's order and fields, and that
 * deleting the tree's entry empties it. ParseUtil.onJsonData turns the raw reply into the string
 * that addMemberInfo stores.
 */
package me.solrelor.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.example.treeaddwritedemo.global.ParseUtil;
import com.example.treeaddwritedemo.util.CloudAlbumUser;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MemberInfoDaoTest {

    @Test
    public void cachedMemberReplyOfATreeReadsBackAsUsers() {
        MemberInfoDao dao = new MemberInfoDao(RuntimeEnvironment.getApplication());
        String data = ParseUtil.onJsonData("{\"errCode\":0,\"data\":["
                + "{\"id\":\"7\",\"display_name\":\"Mum\",\"avatar\":\"m.jpg\"},"
                + "{\"id\":\"8\",\"display_name\":\"Dad\",\"avatar\":\"d.jpg\"}]}");
        assertFalse(dao.isExist("12"));
        dao.addMemberInfo(data, "12");
        assertTrue(dao.isExist("12"));

        List<CloudAlbumUser> users = dao.showMemberList("12");
        assertEquals(2, users.size());
        // Index 1 checks order: the second entry of the reply comes back second.
        assertEquals("8", users.get(1).getId());
        assertEquals("Dad", users.get(1).getDisplay_name());
        assertEquals("d.jpg", users.get(1).getAvatar());
        // A tree id with nothing cached gives an empty list, not null.
        assertEquals(0, dao.showMemberList("13").size());

        dao.deleteMemberData("12");
        assertFalse(dao.isExist("12"));
        // After the delete, both isExist and the list agree that nothing is left for the tree.
        assertEquals(0, dao.showMemberList("12").size());
    }
}
