/* Stand-in for the platform's database route: every route leads to the stand-in's one H2 database. */
package kd.bos.db;

public class DBRoute {

    public static final DBRoute workflow = new DBRoute();
}
