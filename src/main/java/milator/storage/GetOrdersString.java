package milator.storage;

import android.content.Context;

/**
 * The order ids of the in-app purchases made on this device, as one comma separated string for
 * the store's requests. This build has no billing service that reports orders, so no order is
 * ever found and the string stays empty: the store then treats the app as unpaid.
 */
public class GetOrdersString
{
	private String _orders = "";

	public GetOrdersString()
	{
	}

	public void execute(Context context)
	{
		_orders = "";
	}

	public String getOrdersString()
	{
		return _orders;
	}
}
