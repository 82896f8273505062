package com.ibm.team.repository.service.internal.dto.query;

import com.ibm.team.repository.common.model.query.BaseHelperQueryModel;
import com.ibm.team.repository.common.query.ast.IBooleanField;
import com.ibm.team.repository.common.query.ast.IManyItemQueryModel;
import com.ibm.team.repository.common.query.ast.ISingleItemQueryModel;
import com.ibm.team.repository.common.query.ast.IStringField;
import com.ibm.team.repository.service.internal.dto.query.impl.FriendDTOQueryModelImpl;

/**
 * The query model of '<em><b>FriendDTO</b></em>': its queryable properties and references.
 * @generated
 */
public interface BaseFriendDTOQueryModel extends BaseHelperQueryModel {
	public IStringField title();
	public IStringField rootServicesURL();
	public IStringField oAuthConsumerKey();
	public IBooleanField internal();
	public IStringField id();
	public IStringField oAuthConsumerSecret();
	public IStringField scrURL();

	/**
	 * The model reached by a single-valued reference or used as a query root.
	 * @generated
	 */
	public interface FriendDTOQueryModel extends BaseFriendDTOQueryModel, ISingleItemQueryModel {
	}

	/**
	 * The model reached by a multi-valued reference.
	 * @generated
	 */
	public interface ManyFriendDTOQueryModel extends BaseFriendDTOQueryModel, IManyItemQueryModel {
	}
}
