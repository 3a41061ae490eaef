// Stand-in plumbing shared by the MultiBank and Vault stand-ins, for the stand-in server's console and tests.
package standin.plugins;

import java.util.UUID;

/** Lets the console and tests set and read a balance, whichever economy stand-in is loaded. */
public interface EconomyStandIn {

    /** Sets the player's balance, in currency units (5.0 is five, not five cents). */
    void setBalance(UUID uuid, double amount);

    /** The player's balance, in currency units. */
    double getBalance(UUID uuid);
}
