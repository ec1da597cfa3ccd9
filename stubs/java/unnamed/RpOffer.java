// Stand-in for the bundled payment SDK's priced offer (one virtual good of its catalogue).
package unnamed;

public final class RpOffer {

	private final String name;
	private final String price;
	private final String cost;
	private final String quantity;

	/**
	 * The cost is the currency label printed after the price; the quantity is the RP the offer
	 * credits. The info text is not kept, since nothing reads it.
	 */
	public RpOffer(final String name, final String price, final String cost, final String quantity, final String info) {
		this.name = name;
		this.price = price;
		this.cost = cost;
		this.quantity = quantity;
	}

	public final String getName() {
		return name;
	}

	public final String getPrice() {
		return price;
	}

	public final String getCost() {
		return cost;
	}

	/**
	 * Same value as getQuantity, so what the shop shows is what is credited.
	 */
	public final String getAmount() {
		return quantity;
	}

	public final String getQuantity() {
		return quantity;
	}
}
