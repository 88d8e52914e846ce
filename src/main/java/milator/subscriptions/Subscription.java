/*
 * Read-only view of one stored subscription: type, time window, state allowance, serialization.
 */
package milator.subscriptions;

interface Subscription
{
   boolean hasExpired();

   String getSubscrType();

   double getEndTimeSecs();

   long getStartTimeMillis();

   double getDisableExpirySecs();

   int getNumStatesAllowed();

   String toString();
}
