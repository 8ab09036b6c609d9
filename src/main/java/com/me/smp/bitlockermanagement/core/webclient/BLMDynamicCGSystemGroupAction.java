package com.me.smp.bitlockermanagement.core.webclient;

/**
 * Builds the raw SQL of views listed over the computers of a dynamic custom group
 * (BLMDynamicCGDeployAction). Members of a dynamic custom group are kept in CustomGroupMemberRel.
 */
public class BLMDynamicCGSystemGroupAction {

    public BLMDynamicCGSystemGroupAction() {
    }

    /**
     * Returns columnStr + FROM Resource/Computer + joinStr + WHERE (membership of cgId) +
     * whereCriteriaStr + groupByStr. columnStr is the SELECT list without FROM; whereCriteriaStr
     * starts with "and"; the fragments are used as given.
     */
    @Deprecated
    public String getDCGQueryForCG(Long cgId, String columnStr, String joinStr, String whereCriteriaStr, String groupByStr) {
        return columnStr
                + " FROM Resource INNER JOIN Computer ON Resource.RESOURCE_ID = Computer.RESOURCE_ID "
                + joinStr
                + " WHERE ( Resource.RESOURCE_ID IN (SELECT CustomGroupMemberRel.MEMBER_RESOURCE_ID FROM CustomGroupMemberRel WHERE CustomGroupMemberRel.GROUP_RESOURCE_ID = " + cgId + ") ) "
                + whereCriteriaStr
                + groupByStr;
    }
}
