/*
 * Parses a two-entry timeline reply with ParseUtil and caches it through TimelineDao under a tree
 * id and a second key. It checks that only the entry whose active is "1" is read back, with its
 * post, user and images intact. The test deletes before adding, so rows left under the same keys
 * cannot change the count. It deletes again at the end to show the keys are cleared.
 */
package me.solrelor.db;

import static org.junit.Assert.assertEquals;

import com.example.treeaddwritedemo.global.ParseUtil;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import me.solrelor.entity.TimeLineFourEntity;
import me.solrelor.entity.TimeLineFourEntity.TimelineEntity;

@RunWith(RobolectricTestRunner.class)
public class TimelineDaoTest {

    /**
     * Entry 101 is active and has two images, the second lacking desc and date. Entry 102 is
     * inactive, with a sparse post that has no user or token.
     */
    private static final String REPLY = "{\"errCode\":0,\"data\":{\"f\":1500000100,\"total\":\"2\",\"timeline\":["
            + "{\"id\":\"101\",\"date\":1500000000,\"active\":\"1\",\"name\":\"\",\"subcate_id\":0,\"num\":2,"
            + "\"post\":{\"id\":\"55\",\"title\":\"Trip\",\"social_token\":\"k55\","
            + "\"user\":{\"id\":\"7\",\"display_name\":\"Mum\",\"avatar\":\"a.jpg\"},"
            + "\"file_image\":[{\"src\":\"abc.jpg\",\"desc\":\"\",\"date\":\"\"},{\"src\":\"def.jpg\"}],\"files\":[]}},"
            + "{\"id\":\"102\",\"date\":1500000050,\"active\":\"0\",\"name\":\"\",\"subcate_id\":0,\"num\":0,"
            + "\"post\":{\"id\":\"56\",\"title\":\"Gone\",\"file_image\":[]}}]}}";

    @Test
    public void activePostsOfAParsedTimelineComeBackFromTheCache() {
        TimelineDao dao = new TimelineDao(RuntimeEnvironment.getApplication());
        TimeLineFourEntity timeline = ParseUtil.onJsonTimeLine(ParseUtil.onJsonData(REPLY));
        // f is a number in the reply but total is a string, and each keeps its type after parsing.
        assertEquals(1500000100, timeline.getF());
        assertEquals("2", timeline.getTotal());
        assertEquals(2, timeline.getTimeline().size());

        dao.deleteAllPost(timeline, "12", "10");
        dao.addAllPost(timeline, "12", "10");

        List<TimelineEntity> posts = dao.showPostList("12", "10");
        // Two entries are stored but one is returned: entry 102, with active "0", is left out.
        assertEquals(1, posts.size());
        TimelineEntity entry = posts.get(0);
        assertEquals("101", entry.getId());
        assertEquals(1500000000, entry.getDate());
        assertEquals(2, entry.getNum());
        assertEquals("55", entry.getPost().getId());
        assertEquals("Trip", entry.getPost().getTitle());
        assertEquals("k55", entry.getPost().getSocial_token());
        assertEquals("7", entry.getPost().getUser().getId());
        assertEquals("a.jpg", entry.getPost().getUser().getAvatar());
        assertEquals(2, entry.getPost().getFile_image().size());
        // The image missing desc and date is still kept, with its src.
        assertEquals("def.jpg", entry.getPost().getFile_image().get(1).getSrc());
        // The same tree id with a different second key finds nothing, so lookups match on both
        // keys.
        assertEquals(0, dao.showPostList("12", "20").size());

        dao.deleteAllPost(timeline, "12", "10");
        assertEquals(0, dao.showPostList("12", "10").size());
    }
}
