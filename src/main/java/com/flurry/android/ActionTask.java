/*
 * Calls ac.access$2400 on the held ac from a(), but only when ac.access$2100 returns true for that
 * same instance.
 */
package com.flurry.android;

final class ActionTask extends bk {
   private ac flurryMessageCenterActivity;

   ActionTask(ac flurryMessageCenterActivity) {
      this.flurryMessageCenterActivity = flurryMessageCenterActivity;
   }

   @Override
   public final void a() {
      if(ac.access$2100(this.flurryMessageCenterActivity)) {
         ac.access$2400(this.flurryMessageCenterActivity);
      }

   }
}
