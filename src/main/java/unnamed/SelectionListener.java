package unnamed;

/**
 * Callback for selection of an AnimatedItem.
 */
public interface SelectionListener
{
   /**
    * This method is invoked when an item has been selected.
    * 
    * @param selectedItem The selected item.
    */
   public void onSelected(AnimatedItem selectedItem);
}
