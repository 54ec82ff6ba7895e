/*
 * Defines the kos-azure-adls ontology's vocabulary as Jena terms, plus a generator that creates
 * Azure storage resource objects. Every class, property and individual is an IRI made by appending
 * a local name to NS. Seven nested enums each pair a string label with one of those individuals
 * and point back to their class through TYPE_TERM. Callers turn an incoming value into an RDF node
 * with an enum's lookup followed by getTerm. They call statefulGenerator to get a
 * StatefulGenerator that coins IRIs and wraps them in typed resource objects bound to one Model.
 */
package org.garvora;

import com.google.common.collect.ImmutableMap;

import java.util.EnumSet;
import java.util.Map;

import org.apache.jena.rdf.model.Model;
import org.apache.jena.rdf.model.Property;
import org.apache.jena.rdf.model.Resource;
import org.apache.jena.rdf.model.ResourceFactory;
import org.garvora.azure.adls.AzureBlob;
import org.garvora.azure.adls.AzureBlobImpl;
import org.garvora.azure.adls.AzureContainer;
import org.garvora.azure.adls.AzureContainerImpl;
import org.garvora.azure.adls.AzureStorageAccount;
import org.garvora.azure.adls.AzureStorageAccountImpl;

/**
 * Terms of the kos-azure-adls ontology: classes, properties and enumerable individuals,
 * plus enum types that map each enumeration's labels to its individuals.
 */
public class AzureAdlsKosTerms {

    public static final String NS = "https://open-kos.org/ext/kos-azure-adls/";

    /**
     * Prefix-to-namespace table whose kos-azure-adls entry equals NS. Guava's builder keeps
     * insertion order, and build() throws IllegalArgumentException on a repeated key during class
     * initialization, so adding a prefix twice would stop the whole class from loading.
     */
    public static final Map<String, String> CANONICAL_NS_MAP = ImmutableMap.<String,String>builder()
        .put("kos-codegen", "https://open-kos.org/codegen/")
        .put("kos-azure", "https://open-kos.org/ext/kos-azure/")
        .put("kos-azure-adls", "https://open-kos.org/ext/kos-azure-adls/")
        .put("owl", "http://www.w3.org/2002/07/owl#")
        .put("rdf", "http://www.w3.org/1999/02/22-rdf-syntax-ns#")
        .put("xml", "http://www.w3.org/XML/1998/namespace")
        .put("xsd", "http://www.w3.org/2001/XMLSchema#")
        .put("rdfs", "http://www.w3.org/2000/01/rdf-schema#")
        .put("prov", "http://www.w3.org/ns/prov#")
        .put("kos", "https://open-kos.org/schema/")
        .build();

    /**
     * Class terms. ResourceFactory creates resources that belong to no Model, so these constants
     * can be shared and used against whichever model a caller writes to.
     */
    public static final Resource AccessLevel = ResourceFactory.createResource(NS + "AccessLevel");
    public static final Resource AccessTier = ResourceFactory.createResource(NS + "AccessTier");
    public static final Resource AccountKind = ResourceFactory.createResource(NS + "AccountKind");
    public static final Resource AccountStatus = ResourceFactory.createResource(NS + "AccountStatus");
    public static final Resource AdlsResource = ResourceFactory.createResource(NS + "AdlsResource");
    public static final Resource AzureBlob = ResourceFactory.createResource(NS + "AzureBlob");
    public static final Resource AzureContainer = ResourceFactory.createResource(NS + "AzureContainer");
    public static final Resource AzureStorageAccount = ResourceFactory.createResource(NS + "AzureStorageAccount");
    public static final Resource BlobLeaseStatus = ResourceFactory.createResource(NS + "BlobLeaseStatus");
    public static final Resource BlobType = ResourceFactory.createResource(NS + "BlobType");
    public static final Resource ProvisioningState = ResourceFactory.createResource(NS + "ProvisioningState");
    /**
     * Property terms, created with createProperty so they can serve directly as predicates in Jena
     * statements; they follow the same NS concatenation rule as the classes.
     */
    public static final Property containsBlob = ResourceFactory.createProperty(NS + "containsBlob");
    public static final Property hasAccessLevel = ResourceFactory.createProperty(NS + "hasAccessLevel");
    public static final Property hasAccessTier = ResourceFactory.createProperty(NS + "hasAccessTier");
    public static final Property hasAccountStatus = ResourceFactory.createProperty(NS + "hasAccountStatus");
    public static final Property hasBlobType = ResourceFactory.createProperty(NS + "hasBlobType");
    public static final Property hasLease = ResourceFactory.createProperty(NS + "hasLease");
    public static final Property hasProvisioningState = ResourceFactory.createProperty(NS + "hasProvisioningState");
    public static final Property hasStorageAccountKind = ResourceFactory.createProperty(NS + "hasStorageAccountKind");
    public static final Property organizesStoredObjectsInto = ResourceFactory.createProperty(NS + "organizesStoredObjectsInto");
    public static final Property blobEntityTag = ResourceFactory.createProperty(NS + "blobEntityTag");
    public static final Property contentLength = ResourceFactory.createProperty(NS + "contentLength");
    public static final Property creationDate = ResourceFactory.createProperty(NS + "creationDate");
    public static final Property entityTag = ResourceFactory.createProperty(NS + "entityTag");
    public static final Property filePath = ResourceFactory.createProperty(NS + "filePath");
    public static final Property fileUrl = ResourceFactory.createProperty(NS + "fileUrl");
    public static final Property regionName = ResourceFactory.createProperty(NS + "regionName");
    public static final Property resourceGroupName = ResourceFactory.createProperty(NS + "resourceGroupName");
    /**
     * Individuals referenced by the enum constants below. The enums are separate nested classes,
     * and reading a field such as Hot from AccessTierEnum first triggers initialization of this
     * outer class, so these fields are set before any enum constant stores them.
     */
    public static final Resource AccountAvailable = ResourceFactory.createResource(NS + "AccountAvailable");
    public static final Resource AccountUnavailable = ResourceFactory.createResource(NS + "AccountUnavailable");
    public static final Resource Append = ResourceFactory.createResource(NS + "Append");
    public static final Resource Archive = ResourceFactory.createResource(NS + "Archive");
    public static final Resource Available = ResourceFactory.createResource(NS + "Available");
    public static final Resource Blob = ResourceFactory.createResource(NS + "Blob");
    public static final Resource BlobBlockStorage = ResourceFactory.createResource(NS + "BlobBlockStorage");
    public static final Resource BlobStorage = ResourceFactory.createResource(NS + "BlobStorage");
    public static final Resource Block = ResourceFactory.createResource(NS + "Block");
    public static final Resource Breaking = ResourceFactory.createResource(NS + "Breaking");
    public static final Resource Broken = ResourceFactory.createResource(NS + "Broken");
    public static final Resource Container = ResourceFactory.createResource(NS + "Container");
    public static final Resource Cool = ResourceFactory.createResource(NS + "Cool");
    public static final Resource Creating = ResourceFactory.createResource(NS + "Creating");
    public static final Resource Expired = ResourceFactory.createResource(NS + "Expired");
    public static final Resource FileStorage = ResourceFactory.createResource(NS + "FileStorage");
    public static final Resource Hot = ResourceFactory.createResource(NS + "Hot");
    public static final Resource Leased = ResourceFactory.createResource(NS + "Leased");
    public static final Resource Page = ResourceFactory.createResource(NS + "Page");
    public static final Resource Premium = ResourceFactory.createResource(NS + "Premium");
    public static final Resource Private = ResourceFactory.createResource(NS + "Private");
    public static final Resource ResolvingDns = ResourceFactory.createResource(NS + "ResolvingDns");
    public static final Resource Storage = ResourceFactory.createResource(NS + "Storage");
    public static final Resource StorageV2 = ResourceFactory.createResource(NS + "StorageV2");
    public static final Resource Succeeded = ResourceFactory.createResource(NS + "Succeeded");

    /**
     * Access levels. The private_ label keeps its trailing underscore, so lookup("private")
     * returns null while lookup("private_") returns the constant mapped to Private.
     */
    public static enum AccessLevelEnum implements KosTermEnum {
        container("container", Container),
        blob("blob", Blob),
        private_("private_", Private);

        /**
         * Class that every constant's term belongs to as an individual; generic code can reach the
         * ontology class from the enum type through this field.
         */
        public static final Resource TYPE_TERM = AccessLevel;

        private final String label;
        private final Resource term;

        AccessLevelEnum(String label, Resource term) {
            this.label = label;
            this.term = term;
        }

        @Override
        public Resource getTerm() {
            return term;
        }

        @Override
        public String toString() {
            return label;
        }

        /**
         * Linear scan comparing each label, case-sensitively, with String.valueOf(value). A null
         * argument becomes the string "null", which matches no label, so the result is null, the
         * same as for any unknown value. Because toString returns the label, passing a constant
         * itself, or any object whose toString equals a label, finds that constant.
         */
        public static AccessLevelEnum lookup(Object value) {
            return EnumSet.allOf(AccessLevelEnum.class).stream()
                .filter(v -> v.label.equals(String.valueOf(value))).findFirst().orElse(null);
        }

    }

    /**
     * Example: lookup("hot") yields hot, whose getTerm is Hot, while lookup("Hot") yields null
     * because labels are matched exactly.
     */
    public static enum AccessTierEnum implements KosTermEnum {
        premium("premium", Premium),
        cool("cool", Cool),
        archive("archive", Archive),
        hot("hot", Hot);

        public static final Resource TYPE_TERM = AccessTier;

        private final String label;
        private final Resource term;

        AccessTierEnum(String label, Resource term) {
            this.label = label;
            this.term = term;
        }

        /**
         * Returns the individual fixed at construction; two constants never share a term, so the
         * mapping can be reversed by scanning the values.
         */
        @Override
        public Resource getTerm() {
            return term;
        }

        @Override
        public String toString() {
            return label;
        }

        public static AccessTierEnum lookup(Object value) {
            return EnumSet.allOf(AccessTierEnum.class).stream()
                .filter(v -> v.label.equals(String.valueOf(value))).findFirst().orElse(null);
        }

    }

    /**
     * Labels are snake_case forms of the individuals' local names; for example storage_v2 maps to
     * StorageV2. lookup and toString use the label, not the constant's name(), though in this file
     * the two are spelled the same.
     */
    public static enum AccountKindEnum implements KosTermEnum {
        blob_storage("blob_storage", BlobStorage),
        storage("storage", Storage),
        blob_block_storage("blob_block_storage", BlobBlockStorage),
        file_storage("file_storage", FileStorage),
        storage_v2("storage_v2", StorageV2);

        public static final Resource TYPE_TERM = AccountKind;

        private final String label;
        private final Resource term;

        AccountKindEnum(String label, Resource term) {
            this.label = label;
            this.term = term;
        }

        @Override
        public Resource getTerm() {
            return term;
        }

        @Override
        public String toString() {
            return label;
        }

        public static AccountKindEnum lookup(Object value) {
            return EnumSet.allOf(AccountKindEnum.class).stream()
                .filter(v -> v.label.equals(String.valueOf(value))).findFirst().orElse(null);
        }

    }

    /**
     * Only two states exist. Any other text, including an empty string, gives null from lookup
     * rather than an exception, so callers must check for null.
     */
    public static enum AccountStatusEnum implements KosTermEnum {
        account_available("account_available", AccountAvailable),
        account_unavailable("account_unavailable", AccountUnavailable);

        public static final Resource TYPE_TERM = AccountStatus;

        private final String label;
        private final Resource term;

        AccountStatusEnum(String label, Resource term) {
            this.label = label;
            this.term = term;
        }

        @Override
        public Resource getTerm() {
            return term;
        }

        @Override
        public String toString() {
            return label;
        }

        public static AccountStatusEnum lookup(Object value) {
            return EnumSet.allOf(AccountStatusEnum.class).stream()
                .filter(v -> v.label.equals(String.valueOf(value))).findFirst().orElse(null);
        }

    }

    /**
     * The available constant maps to Available, a different individual from AccountAvailable in
     * AccountStatusEnum. Values from the two enums are not interchangeable even though their
     * labels look alike.
     */
    public static enum BlobLeaseStatusEnum implements KosTermEnum {
        breaking("breaking", Breaking),
        available("available", Available),
        leased("leased", Leased),
        expired("expired", Expired),
        broken("broken", Broken);

        public static final Resource TYPE_TERM = BlobLeaseStatus;

        private final String label;
        private final Resource term;

        BlobLeaseStatusEnum(String label, Resource term) {
            this.label = label;
            this.term = term;
        }

        @Override
        public Resource getTerm() {
            return term;
        }

        @Override
        public String toString() {
            return label;
        }

        public static BlobLeaseStatusEnum lookup(Object value) {
            return EnumSet.allOf(BlobLeaseStatusEnum.class).stream()
                .filter(v -> v.label.equals(String.valueOf(value))).findFirst().orElse(null);
        }

    }

    /**
     * Callers that need the RDF node use getTerm, for example block to Block. toString gives the
     * label for writing the value back as text.
     */
    public static enum BlobTypeEnum implements KosTermEnum {
        page("page", Page),
        append("append", Append),
        block("block", Block);

        public static final Resource TYPE_TERM = BlobType;

        private final String label;
        private final Resource term;

        BlobTypeEnum(String label, Resource term) {
            this.label = label;
            this.term = term;
        }

        @Override
        public Resource getTerm() {
            return term;
        }

        @Override
        public String toString() {
            return label;
        }

        public static BlobTypeEnum lookup(Object value) {
            return EnumSet.allOf(BlobTypeEnum.class).stream()
                .filter(v -> v.label.equals(String.valueOf(value))).findFirst().orElse(null);
        }

    }

    /**
     * As in the other enums, lookup returns null for a state outside these three, such as
     * "failed", so unknown states pass silently as null.
     */
    public static enum ProvisioningStateEnum implements KosTermEnum {
        succeeded("succeeded", Succeeded),
        resolving_dns("resolving_dns", ResolvingDns),
        creating("creating", Creating);

        public static final Resource TYPE_TERM = ProvisioningState;

        private final String label;
        private final Resource term;

        ProvisioningStateEnum(String label, Resource term) {
            this.label = label;
            this.term = term;
        }

        @Override
        public Resource getTerm() {
            return term;
        }

        @Override
        public String toString() {
            return label;
        }

        public static ProvisioningStateEnum lookup(Object value) {
            return EnumSet.allOf(ProvisioningStateEnum.class).stream()
                .filter(v -> v.label.equals(String.valueOf(value))).findFirst().orElse(null);
        }

    }

    /**
     * Each call returns a new generator; generators built on the same model all write into that
     * model, because the model is their only shared state.
     */
    public static StatefulGenerator statefulGenerator(Model model, String iriBase) {
        return new StatefulGenerator(model, iriBase);
    }

    /**
     * Holds the target Model and IRI base for its whole lifetime; both fields are final and set
     * only by the constructor. Each generate method first coins an IRI through the matching coin
     * method, then passes the model and that IRI to the implementation class. A coin method can
     * therefore be called alone to get an IRI without creating an object.
     */
    public static class StatefulGenerator extends KosOntologyGeneratorBase {

        private final Model model;
        private final String iriBase;

        /**
         * Package-private, so code outside org.garvora can obtain instances only through
         * statefulGenerator.
         */
        StatefulGenerator(Model model, String iriBase) {
            this.model = model;
            this.iriBase = iriBase;
        }

        /**
         * Passes iriBase, the type name, context, subContext, the type name again and
         * storageAccount to the base class's coinIriFromHash. The blob-specific inputs are only
         * context, subContext and storageAccount.
         */
        public String coinAzureBlobIri(String context, String subContext, String storageAccount) {
            return coinIriFromHash(iriBase, "azureBlob", context, subContext, "azureBlob", storageAccount);
        }

        /**
         * Wraps the coined IRI in an AzureBlobImpl tied to this generator's model.
         */
        public AzureBlob generateAzureBlob(String context, String subContext, String storageAccount) {
            return new AzureBlobImpl(model, coinAzureBlobIri(context, subContext, storageAccount));
        }

        /**
         * Takes the same inputs as coinAzureBlobIri apart from the type name string. A container
         * and a blob coined from identical context, subContext and storageAccount therefore differ
         * only through that name.
         */
        public String coinAzureContainerIri(String context, String subContext, String storageAccount) {
            return coinIriFromHash(iriBase, "azureContainer", context, subContext, "azureContainer", storageAccount);
        }

        /**
         * Wraps the coined IRI in an AzureContainerImpl that uses the same shared model.
         */
        public AzureContainer generateAzureContainer(String context, String subContext, String storageAccount) {
            return new AzureContainerImpl(model, coinAzureContainerIri(context, subContext, storageAccount));
        }

        /**
         * Follows the same argument pattern, with azureStorageAccount as the type name in both
         * positions.
         */
        public String coinAzureStorageAccountIri(String context, String subContext, String storageAccount) {
            return coinIriFromHash(iriBase, "azureStorageAccount", context, subContext, "azureStorageAccount", storageAccount);
        }

        /**
         * Wraps the coined account IRI in an AzureStorageAccountImpl that uses the shared model.
         */
        public AzureStorageAccount generateAzureStorageAccount(String context, String subContext, String storageAccount) {
            return new AzureStorageAccountImpl(model, coinAzureStorageAccountIri(context, subContext, storageAccount));
        }

    }

}
