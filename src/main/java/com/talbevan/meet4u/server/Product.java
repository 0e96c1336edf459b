/*
 * Adds a product id, a cost and a daily cost to the fields BaseItem reads, and keeps the costs as
 * the strings the server sends. The JSON parse calls super.parse first, so the shared fields are
 * filled before these three.
 */
package com.talbevan.meet4u.server;

import com.talbevan.Chainable;

import org.json.JSONObject;

public class Product extends BaseItem {

    private String productId;
    private String cost;
    private String costPerDay;
    
    public String getProductId() {
        return productId;
    }

    public String getCost() {
        return cost;
    }

    public String getCostPerDay() {
        return costPerDay;
    }

    public Chainable createInstance() {
        return newInstance();
    }
    
    @Override
    public void parse(JSONObject jsonObject) {
        super.parse(jsonObject);
        this.cost = jsonObject.optString("@cost");
        this.costPerDay = jsonObject.optString("@costPerDay");
        this.productId = jsonObject.optString("@productId");
    }

    /**
     * createItem, createInstance and newInstance all hand back a new empty Product.
     */
    public BaseItem createItem() {
        return newInstance();
    }

    public Product newInstance() {
        return new Product();
    }
}
