package atg.commerce.csr.appeasement;

/**
 * An appeasement that an agent grants a customer on an order, held by the CSC order holder
 * while the agent builds it. Its members come with the appeasement jobs (issue G).
 */
public class Appeasement {
}
