/**
 * Holds a label, action id and event index, set only through the static setters; the constructor
 * ignores both its arguments, so fields start at their defaults.
 */
final class ActionItem implements ActionCommand {
   private String label;
   private int actionId;
   private int eventIndex;

   private ActionItem(ServerSession serverSession) {
   }

   ActionItem(ServerSession serverSession, ActionItem unused) {
      this(serverSession);
   }

   static void setLabel(ActionItem item, String label) {
      item.label = label;
   }

   static void setActionId(ActionItem item, int actionId) {
      item.actionId = actionId;
   }

   static void setEventIndex(ActionItem item, int eventIndex) {
      item.eventIndex = eventIndex;
   }
}
