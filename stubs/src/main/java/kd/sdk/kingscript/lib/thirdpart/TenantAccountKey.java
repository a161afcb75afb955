/*
 * Stand-in for the host platform's cache key of one tenant and account.
 */
package kd.sdk.kingscript.lib.thirdpart;

import java.util.Objects;

public class TenantAccountKey {
    private final String tenantId;
    private final String accountId;

    public TenantAccountKey(String tenantId, String accountId) {
        this.tenantId = tenantId;
        this.accountId = accountId;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof TenantAccountKey)) {
            return false;
        }
        TenantAccountKey other = (TenantAccountKey) o;
        return Objects.equals(tenantId, other.tenantId) && Objects.equals(accountId, other.accountId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(tenantId, accountId);
    }

    @Override
    public String toString() {
        return tenantId + "/" + accountId;
    }
}
