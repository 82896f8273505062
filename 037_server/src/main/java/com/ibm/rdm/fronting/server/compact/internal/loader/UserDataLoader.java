/*
 * Turns user resource URIs into UserDetails holding the URL, the foaf name and the foaf image URI,
 * either one at a time or in a batch. It also renders users as links joined by a separator. One
 * shared instance holds no per-request state, so each call depends only on its arguments and
 * context. A user with no model or with missing properties still gets details with only the URL
 * set.
 */
package com.ibm.rdm.fronting.server.compact.internal.loader;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Statement;
import com.ibm.rdm.fronting.server.ServerMessages;
import com.ibm.rdm.fronting.server.common.XmlNamespaces;
import com.ibm.rdm.fronting.server.compact.internal.CompactRenderer;
import com.ibm.rdm.fronting.server.compact.internal.info.UserDetails;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.util.Config;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Loads user details (name and image) from user resources.
 *
 */
public class UserDataLoader extends DataLoader<UserDetails> {

    private static Log logger = LogFactory.getLog(UserDataLoader.class);

    /** The anticipated vanity URL for user resources */
    public static final String USER_URL_PREFIX = Config.getInstance().getJFSServerURL() + "/users";

    /**
     * Shared instance returned by getInstance; the private constructor keeps others from creating
     * loaders.
     */
    public static UserDataLoader instance = new UserDataLoader();

    public static UserDataLoader getInstance() {
        return instance;
    }

    private UserDataLoader() {
    }

    /**
     * Loads UserDetails for the user resource whose URI is in the context
     *
     */
    public UserDetails load(IInternalHttpServiceExecutionContext context) throws Exception {
        String userURI = CompactRenderer.getBaseRequestURI(context);
        return load(context, userURI);
    }

    /**
     * The models are paired with users by position, so the models must come back in the same order
     * as the users list. A null or empty list returns an empty list without fetching.
     */
    public List<UserDetails> load(IInternalHttpServiceExecutionContext context, List<String> users) throws Exception {
        List<UserDetails> userList = new ArrayList<UserDetails>();
        if (users != null && users.size() > 0) {
            int i = 0;
            List<Model> models = DataLoader.getResourcesAsModel(context, users, ServerMessages.Failed_To_Retrieve_User);
            for(Model model : models) {
                userList.add(toUserDetails(users.get(i++), model));
            }
        } else {
            return userList;
        }
        return userList;
    }

    /**
     * A null user skips the fetch and yields details whose URL is null.
     */
    public UserDetails load(IInternalHttpServiceExecutionContext context, String user) throws Exception {
        Model model = null;
        if (user != null) {
            model = DataLoader.getResourceAsModel(context, user, ServerMessages.Failed_To_Retrieve_User);
        }
        return toUserDetails(user, model);
    }

    private UserDetails toUserDetails(String user, Model model) {
        UserDetails userDetails = new UserDetails();
        userDetails.setUrl(user);
        if (model != null) {
            Resource userResource = model.getResource(user);
            // The name is set only when a foaf name statement exists; the image, read below, is
            // the URI of the foaf img object resource.
            Statement nameStmt = userResource.getProperty(model.getProperty(XmlNamespaces.Foaf.getURL() + "name"));
            if(nameStmt != null && nameStmt.getString() != null) {
                userDetails.setName(nameStmt.getString());
            }
            Statement imageStmt = userResource.getProperty(model.getProperty(XmlNamespaces.Foaf.getURL() + "img"));
            if(imageStmt != null &&  imageStmt.getResource() != null) {
                userDetails.setImage(imageStmt.getResource().getURI());
            }
        }
        return userDetails;
    }

    /**
     * For users [a, b] and separator ", ", the result is "linkA, linkB", and an empty list gives
     * "". Each user is fetched separately, and a null entry adds "" but still gets a separator.
     */
    public static String buildUserList(IInternalHttpServiceExecutionContext context, List<String> userList, String sep) throws Exception {
        StringBuilder sb = new StringBuilder();
        int i = 0;
        for (String user : userList) {
            if (i != 0) {
                sb.append(sep);
            }
            sb.append(buildUser(context, user));
            i++;
        }
        return sb.toString();
    }

    /**
     * A null UserDetails renders as an empty string, not as a link.
     */
    public static String buildUser(UserDetails user) throws Exception {
        if (user != null)
            return user.getLink();
        else return "";
    }

    public static String buildUser(IInternalHttpServiceExecutionContext context, String user) throws Exception {
        if (user != null) {
            return buildUser(UserDataLoader.getInstance().load(context, user));
        } else {
            return "";
        }
    }
}
