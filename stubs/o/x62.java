// Stand-in for the dashboard library's icon request: one installed launcher activity.
package o;

import java.util.Locale;

public class x62 {

    private final String name, packageName, component, icon;
    private String orderId, productId, notice;

    public x62(String name, String packageName, String activityName) {
        this.name = name;
        this.packageName = packageName;
        this.component = packageName + "/" + activityName;
        // e.g. "Retro Mode - Neon" -> "retro_mode___neon"
        this.icon = name.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]", "_");
    }

    public String e() { return name; }

    public String g() { return packageName; }

    // "package/activity"
    public String b() { return component; }

    public String c() { return icon; }

    public String f() { return orderId; }

    public String h() { return productId; }

    public void setPurchase(String orderId, String productId) {
        this.orderId = orderId;
        this.productId = productId;
    }

    public void n(String notice) { this.notice = notice; }

    public String getNotice() { return notice; }
}
