package kd.macc.sca.algox.calc.input;

import java.util.List;

/**
 * The cost object of a material while it is calculated, with its finished-goods receipt lines.
 */
public class CostObject {

    private Long id;

    // 产成品
    private List<CompleteProduct> completeProducts;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    /**
     * Returns the list as set, not a copy; it is null until setCompleteProducts has been called.
     */
    public List<CompleteProduct> getCompleteProducts() {
        return completeProducts;
    }

    public void setCompleteProducts(List<CompleteProduct> completeProducts) {
        this.completeProducts = completeProducts;
    }
}
