/*
 * Holds one product from the core's list plus its Play price; the defaults mean no discount (1.0),
 * 30000 credits and empty strings.
 */
package me.freecall.callindia.billing;

public class ProductInfo
{
    public String sku;
    public int credits;

    public boolean hot;
    public double discount;
    public String price;
    public String formattedPrice;

    public ProductInfo()
    {
        sku = "";
        credits = 30000;

        price = "";
        formattedPrice = "";
        hot = false;
        discount = 1.0f;
    }
}
