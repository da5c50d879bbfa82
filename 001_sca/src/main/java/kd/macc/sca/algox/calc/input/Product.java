/*
 * Immutable product identity of material, material version and auxiliary property. Value equality
 * and a matching hash make it usable as a map or set key.
 */
package kd.macc.sca.algox.calc.input;

import java.io.Serializable;
import java.util.Objects;

/**
 * A product identity: material, material version and auxiliary property; equal when all three
 * are equal.
 */
public class Product implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The fields are final, so a Product's hash cannot change while it sits in a hash-based
     * collection.
     */
    private final Long materialId;
    private final Long matVersionId;
    private final Long auxptyId;

    public Product(Long materialId, Long matVersionId, Long auxptyId) {
        this.materialId = materialId;
        this.matVersionId = matVersionId;
        this.auxptyId = auxptyId;
    }

    public Long getMaterialId() {
        return materialId;
    }

    public Long getMatVersionId() {
        return matVersionId;
    }

    public Long getAuxptyId() {
        return auxptyId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Product)) {
            return false;
        }
        Product other = (Product) o;
        // Objects.equals treats two nulls as equal, so products that both lack a version or an
        // auxiliary property still match.
        return Objects.equals(materialId, other.materialId) && Objects.equals(matVersionId, other.matVersionId)
                && Objects.equals(auxptyId, other.auxptyId);
    }

    @Override
    public int hashCode() {
        // Built from the same three fields as equals, so equal products always share a hash.
        return Objects.hash(materialId, matVersionId, auxptyId);
    }
}
