/* Stand-in for Vault's net.milkbowl.vault.economy.EconomyResponse (another server plug-in's API, for building and running the plug-in without it). */
package net.milkbowl.vault.economy;

public class EconomyResponse {
    public enum ResponseType { SUCCESS, FAILURE, NOT_IMPLEMENTED }

    public final double balance;
    public final ResponseType type;

    public EconomyResponse(double amount, double balance, ResponseType type, String errorMessage) {
        this.balance = balance;
        this.type = type;
    }

    public boolean transactionSuccess() { return type == ResponseType.SUCCESS; }
}
