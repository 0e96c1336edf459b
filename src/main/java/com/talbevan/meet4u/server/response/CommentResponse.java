/*
 * Parses a reply that holds one comment into the Comment passed to the constructor, or into a new
 * one created on first parse.
 */
package com.talbevan.meet4u.server.response;

import com.talbevan.json.JsonUtils;
import com.talbevan.meet4u.server.ApiResponse;
import com.talbevan.meet4u.server.Comment;

import org.json.JSONObject;

public class CommentResponse extends ApiResponse {
    private Comment comment;

    public CommentResponse() {
    }

    public CommentResponse(Comment comment) {
        this.comment = comment;
    }

    @Override
    public void parse(JSONObject js) {
        super.parse(js);
        // When a Comment was supplied, it is filled in place, so the caller's own object receives
        // the parsed values.
        if (comment == null) {
            comment = new Comment();
        }
        JsonUtils.parseChild(js, "comment", comment);
    }
}
