/*
 * Pairs a product with the cost objects that produce it and keeps both references as given, with
 * no copying.
 */
package kd.macc.sca.algox.calc.input;

import java.io.Serializable;
import java.util.Set;

/**
 * A product with the cost objects that produce it.
 */
public class ProductCostObject implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Product product;
    /**
     * This is the caller's set itself; changes made to it elsewhere are visible through
     * getCostobjects.
     */
    private final Set<CostObjectForCalc> costobjects;

    public ProductCostObject(Product product, Set<CostObjectForCalc> costobjects) {
        this.product = product;
        this.costobjects = costobjects;
    }

    public Product getProduct() {
        return product;
    }

    public Set<CostObjectForCalc> getCostobjects() {
        return costobjects;
    }
}
