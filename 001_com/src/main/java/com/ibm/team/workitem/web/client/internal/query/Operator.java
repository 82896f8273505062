/*
 * Operator pairs an id with a display label and a user-facing arity, and converts to and from
 * OperatorDTO. createFromId returns the shared OR or AND constant when the id matches. Any other
 * id yields a new operator whose label repeats the id, with arity 0. createDTOs maps an array one
 * element at a time and passes null through.
 */
package com.ibm.team.workitem.web.client.internal.query;

import com.ibm.jdojo.lang.DojoObject;
import com.ibm.team.workitem.web.client.dtos.query.OperatorDTO;

/**
 * Represents an operator in a query clause (e.g. "is", "=", ">", etc.)
 */
public class Operator extends DojoObject {



    // Pre-defined operator IDs for the User Interface
    public static final String IS_OPERATOR = "is";
    public static final String IS_NOT_OPERATOR = "is not";
    /**
     * OR and AND are shared instances handed out by createFromId, so calling setArity on one
     * changes it for every holder.
     */
    public static final Operator OR = new Operator("OR", "OR");
    public static final Operator AND = new Operator("AND", "AND");

    private final String _id;
    private final String _label;
    /**
     * This field is not final: createFromDTO or setArity sets it, and otherwise it stays 0.
     */
    private int _arity; // user facing arity

    public static Operator createFromDTO(OperatorDTO dto) {
        Operator result = new Operator(dto.id, dto.label);
        result._arity = dto.arity;
        return result;
    }

    public static Operator createFromId(String operatorId) {
        if (Operator.OR.getId().equals(operatorId))
            return Operator.OR;
        if (Operator.AND.getId().equals(operatorId))
            return Operator.AND;
        // For example, "is" gives an Operator with id "is", label "is" and arity 0.
        return new Operator(operatorId, operatorId);
    }

    public static OperatorDTO[] createDTOs(Operator[] operators) {
        if (operators == null)
            return null;
        OperatorDTO[] result = new OperatorDTO[operators.length];
        for (int i = 0; i < result.length; i++) {
            result[i] = operators[i].createDTO();
        }
        return result;
    }

    public Operator(String id, String label) {
        super();
        this._id = id;
        this._label = label;
    }

    public String getId() {
        return this._id;
    }

    public String getLabel() {
        return this._label;
    }

    public void setArity(int arity) {
        this._arity = arity;
    }

    /**
     * Returns arity presented to the user, prior to expansion of the query
     * internally
     * 
     * @return the arity
     */
    public int getArity() {
        return this._arity;
    }

    public OperatorDTO createDTO() {
        OperatorDTO result = new OperatorDTO();
        // A null id or label is left unset on the DTO rather than written as null.
        if (this._id != null)
            result.id = this._id;
        if (this._label != null)
            result.label = this._label;
        result.arity = this._arity;
        return result;
    }
}
