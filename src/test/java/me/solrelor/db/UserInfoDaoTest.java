/*
 * Stores a logged-in user with UserInfoDao and looks the user up by key. It checks that updateKey,
 * which matches on the mobile number, moves the row from the old key to the new one, and that
 * deleteKey removes it.
 */
package me.solrelor.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import me.solrelor.entity.UserEntity;

@RunWith(RobolectricTestRunner.class)
public class UserInfoDaoTest {

    @Test
    public void loggedInUserIsFoundByKeyUntilKeyChangesOrIsDeleted() {
        UserInfoDao dao = new UserInfoDao(RuntimeEnvironment.getApplication());
        UserEntity user = new UserEntity();
        user.setUser_id("7");
        user.setKey("k1");
        user.setDisplay_name("Mum");
        user.setMobile("13800000000");
        user.setUnion_id("wx7");
        dao.addUserInfo(user);

        UserEntity found = dao.showUserInfo("k1");
        assertEquals("7", found.getUser_id());
        assertEquals("Mum", found.getDisplay_name());
        assertEquals("13800000000", found.getMobile());
        assertEquals("wx7", found.getUnion_id());

        dao.updateKey("13800000000", "k2");
        // A key with no row still yields an entity, only with a null user id, so the tests check
        // the field rather than the entity.
        assertNull(dao.showUserInfo("k1").getUser_id());
        assertEquals("7", dao.showUserInfo("k2").getUser_id());

        dao.deleteKey("k2");
        assertNull(dao.showUserInfo("k2").getUser_id());
    }
}
