// Stand-in for the platform: names the database a statement runs on; there is one here, so the name
// is not kept.
package kd.bos.db;

public class DBRoute {

    public DBRoute(String routeKey) {
    }
}
