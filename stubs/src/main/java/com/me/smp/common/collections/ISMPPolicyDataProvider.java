/* Stand-in of the server's shared SMP layer: the policy, collection and target store (called members only). */
package com.me.smp.common.collections;

import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;

import java.util.HashMap;
import java.util.List;
import java.util.Properties;

public interface ISMPPolicyDataProvider {
    Boolean declinePolicy(Long policyId, Long userId, Long customerId);

    void deleteConfigIDToPolicyMapping(Long collectionId);

    boolean deletePolicy(List<?> policyIds, Long customerId);

    List<Properties> getAllPolicies(Object policyIds, String policyType, Long customerId, String search, int start, int limit);

    Object getAppUserName(Long userId);

    HashMap<Long, Boolean> getCollectionAssociatedToPolicy(List<?> policyIds, boolean isTrash);

    Long getCollectionIDAssociatedToGroup(Long groupId, String policyType);

    Long getCollectionIDAssociatedToGroup(Long groupId, Long customerId, String policyType);

    List<HashMap<String, Object>> getCollectionIDsForDynamicCGs(Long customerId, String policyType);

    HashMap<String, Object> getCollectionMetaData(Long collectionId);

    DataObject getCollectionMetaData(Long customerId, String domainName, Integer targetType, Integer applyType, Integer platformId, Integer configId);

    List<Long> getCustomGroupIDAssociatedToPolicy(Long policyId, String policyType);

    Long getCustomerIDFromCollection(Long collectionId);

    HashMap<String, List<Long>> getDomainNameResourceMap(List<?> resourceIds);

    HashMap<String, List<Long>> getDomainNameResourceMap(Long customerId, List<?> resourceIds, HashMap<String, List<Long>> domainResourceMap);

    List<Long> getGroupIDAssociatedToCollection(Long collectionId);

    SelectQuery getPolicyCustomGroupAssociationQuery();

    SelectQuery getPolicyCustomGroupAssociationQuery(SelectQuery selectQuery);

    Object getPolicyCustomerId(Long policyId);

    DataObject getPolicyMetaData(String policyType, Long customerId);

    String getPolicyName(Object policyId);

    StringBuilder getPolicyNames(List<?> policyIds);

    boolean isPolicyAvailable(List<?> policyIds, String policyType, boolean isTrashed, Object customerId);

    boolean isPolicyPublished(Long policyId, String policyType);

    boolean isPolicyPublished(Object policyId, String policyType, Long customerId);

    boolean isSecurityManagedResource(Long resourceId);

    Object policyDetails(Object policyId, Object customerId, String columnName, String policyType);

    boolean publishPolicy(Long policyId, Long userId, Long customerId);

    boolean restorePolicy(List<?> policyIds, Long customerId);

    void setMetaFileForPolicy(Long policyId, String metaFile);

    List<Long> validatePoliciesPerCustomer(List<?> policyIds);

    boolean trashPolicy(List<?> policyIds);
}
