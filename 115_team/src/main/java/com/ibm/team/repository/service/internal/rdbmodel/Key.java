package com.ibm.team.repository.service.internal.rdbmodel;

import com.ibm.team.repository.service.db.provider.IPrimaryKey;


/**
 * A representation of the model object '<em><b>Key</b></em>'.
 * @generated
 */
public interface Key extends ColumnGroup, IPrimaryKey {
} // Key
