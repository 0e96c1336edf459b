/*
 * Fills the inherited items list with one Comment per "comment" entry inside the "comments" child
 * object, using a blank Comment as the parsing prototype, without calling the base-class parse.
 */
package com.talbevan.meet4u.server.response;

import com.talbevan.json.JsonUtils;
import com.talbevan.meet4u.server.Comment;
import com.talbevan.meet4u.server.ListResponse;

import java.util.ArrayList;

import org.json.JSONObject;

public class CommentListResponse extends ListResponse<Comment> {
    @Override
    public void parse(JSONObject js) {
        JSONObject jComments = getChildObject(js, "comments");
        items = new ArrayList<Comment>();
        JsonUtils.parseList(jComments, "comment", items, new Comment());
    }
}
