/*
 * Exercises HttpDataHandler's GET and POST helpers against the cine.example and movies.example
 * hosts, which are reached through the JVM's http.proxyPort setting. GET replies are checked for
 * their shape and for keeping the previous good reply when a later request fails. POST replies are
 * checked both as a status code and as a body. A refused connection must give 0 and an empty
 * string.
 */
package com.nordatix.Cine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import org.json.JSONArray;
import org.junit.Test;

public class HttpDataHandlerTest {

    private final HttpDataHandler http = new HttpDataHandler();

    @Test
    public void getJoinsTheReplyAndKeepsTheLastGoodOneOnFailure() throws Exception {
        String salas = http.GetHTTPData("http://cine.example/cine/salas.php", 5000);
        assertTrue(salas, salas.startsWith("[{\"Sala\": \"Cine Plaza\""));
        assertEquals(4, new JSONArray(salas).length());
        // The same handler instance is used for both calls, so getting the first reply back shows
        // that the failed request returned the earlier result.
        assertEquals(salas, http.GetHTTPData("http://cine.example/nothing.php", 5000)); // 404
    }

    @Test
    public void postGivesTheStatusOrTheBody() throws Exception {
        assertEquals(200, http.sendPost("http://movies.example/update_tkn.php", "deviceOS=android&devicetkn=tkn-http", 5000));
        assertEquals(400, http.sendPost("http://cine.example/cine/submitReview.php", "movieID=1003", 5000));
        assertEquals("", http.sendPost_getResp("http://cine.example/cine/submitReview.php", "movieID=1003", 5000));
        assertEquals(3, new JSONArray(http.sendPost_getResp("http://cine.example/cine/pronto.php", "os=Android", 5000)).length());
    }

    @Test
    public void refusedConnectionGivesZeroAndEmpty() throws Exception {
        String port = System.getProperty("http.proxyPort");
        // A port that nothing listens on makes every request fail to connect. The finally block
        // puts the old proxy port back for the tests that follow.
        System.setProperty("http.proxyPort", Host.closedPort());
        try {
            assertEquals(0, http.sendPost("http://movies.example/update_tkn.php", "devicetkn=x", 2000));
            assertEquals("", http.sendPost_getResp("http://cine.example/cine/salas.php", "os=Android", 2000));
        } finally {
            System.setProperty("http.proxyPort", port);
        }
    }
}
