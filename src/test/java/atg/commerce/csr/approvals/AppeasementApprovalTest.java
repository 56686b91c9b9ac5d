package atg.commerce.csr.approvals;

import static org.junit.Assert.*;

import atg.commerce.csr.appeasement.Appeasement;
import atg.commerce.csr.approvals.appeasement.AppeasementApprovalFormHandler;
import atg.commerce.csr.approvals.appeasement.AppeasementApprovalTools;
import atg.commerce.csr.environment.CSREnvironmentTools;
import atg.commerce.csr.order.CSROrderHolder;
import atg.commerce.csr.order.appeasement.AppeasementManager;
import atg.commerce.csr.order.appeasement.StartAppeasementFormHandler;
import atg.commerce.order.CreditCard;
import atg.commerce.order.Order;
import atg.commerce.order.ShippingGroup;
import atg.commerce.pricing.PricingTools;
import atg.repository.RepositoryItem;
import atg.servlet.DynamoHttpServletResponse;
import atg.userprofiling.email.TemplateEmailSender;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import org.junit.Before;
import org.junit.Test;

/** Job F2: an appeasement over the agent's limit waits for a manager, who approves it (it is settled) or rejects it. */
public class AppeasementApprovalTest {
  ApprovalTestSupport mSup;
  AppeasementManager mAppeasements;
  Order mOrder;
  Appeasement mAppeasement;
  String mApprovalId;

  @Before
  public void start() throws Exception {
    mSup = new ApprovalTestSupport();
    mAppeasements = (AppeasementManager) mSup.resolve("/atg/commerce/custsvc/appeasement/AppeasementManager");
    mOrder = mSup.fix.order(mSup.customer.getRepositoryId(), "NO_PENDING_ACTION", 3, 1, 1);
    ((ShippingGroup) mOrder.getShippingGroups().get(0)).setShippingMethod("Ground");
    ((PricingTools) mSup.resolve("/atg/commerce/pricing/PricingTools"))
        .performPricingOperation("ORDER_TOTAL", mOrder, null, Locale.US, null, null);
    CreditCard card = (CreditCard) mOrder.getPaymentGroups().get(0);
    card.setAmount(mOrder.getPriceInfo().getTotal());
    card.setAmountDebited(mOrder.getPriceInfo().getTotal());
    card.setCreditCardNumber("4111111111111111");
    card.setExpirationMonth("12");
    card.setExpirationYear("2099");
    mSup.fix.orderManager().updateOrder(mOrder);
    StartAppeasementFormHandler start =
        (StartAppeasementFormHandler) mSup.resolve("/atg/commerce/custsvc/appeasement/StartAppeasementFormHandler");
    Map input = new HashMap();
    input.put("newOrderId", mOrder.getId());
    start.setInputParameters(input);
    start.handleChangeEnvironment(mSup.fix.request(), new DynamoHttpServletResponse());
    mAppeasement = ((CSROrderHolder) mSup.resolve(CSREnvironmentTools.ORDER_HOLDER_PATH)).getAppeasement();
    mAppeasement.setAppeasementType("items");
    mAppeasement.setAppeasementAmount(15);
    mAppeasement.setReasonCode("lateDelivery");
    assertFalse(mAppeasements.applyRefundAmounts(mAppeasement, null).hasErrors());
    mAppeasements.submitAppeasement(mAppeasement, null);
    AppeasementApprovalTools tools = (AppeasementApprovalTools) mSup.resolve("appeasement/AppeasementApprovalTools");
    Approval approval = tools.createAppeasementApproval(mAppeasement, mOrder, mSup.agent, mSup.ticket, null, null);
    mSup.manager().saveApproval(approval);
    mApprovalId = approval.getId();
  }

  AppeasementApprovalFormHandler decide(boolean pApprove) throws Exception {
    mSup.fix.agent("manager2");
    AppeasementApprovalFormHandler form = (AppeasementApprovalFormHandler) mSup.resolve("appeasement/AppeasementApprovalFormHandler");
    HashMap input = new HashMap();
    input.put("approvalId", mApprovalId);
    form.setInputParameters(input);
    if (pApprove) form.handleApprove(mSup.fix.request(), new DynamoHttpServletResponse());
    else form.handleReject(mSup.fix.request(), new DynamoHttpServletResponse());
    return form;
  }

  String appeasementState() throws Exception {
    return (String) mAppeasements.getCSRAppeasementTools().getAppeasementById(mAppeasement.getAppeasementId())
        .getPropertyValue("state");
  }

  RepositoryItem approval() throws Exception {
    return mSup.manager().getApprovalsRepository().getItem(mApprovalId, "appeasementApproval");
  }

  TemplateEmailSender.SentMessage lastMail() {
    java.util.List<TemplateEmailSender.SentMessage> mails =
        ((TemplateEmailSender) mSup.resolve("/atg/userprofiling/email/TemplateEmailSender")).getSentMessages();
    return mails.get(mails.size() - 1);
  }

  @Test
  public void theHeldAppeasementIsApprovedAndSettled() throws Exception {
    assertEquals("PENDING_APPROVAL", appeasementState());
    assertEquals("PENDING", approval().getPropertyValue("state"));
    assertEquals(15.0, approval().getPropertyValue("appeasementTotal"));
    assertEquals(mAppeasement.getAppeasementId(), approval().getPropertyValue("appeasementId"));
    AppeasementApprovalFormHandler form = decide(true);
    assertFalse(form.getFormExceptions().toString(), form.getFormError());
    assertEquals("APPROVED", approval().getPropertyValue("state"));
    assertEquals(15.0, ((CreditCard) mOrder.getPaymentGroups().get(0)).getAmountCredited(), 0.001);
    assertEquals(Boolean.TRUE, mAppeasements.getCSRAppeasementTools().getAppeasementById(mAppeasement.getAppeasementId())
        .getPropertyValue("processed"));
    assertTrue(lastMail().getEmailInfo().getTemplateURL().endsWith("appeasementApprovalAccepted.jsp"));
    assertNotNull(lastMail().getEmailInfo().getTemplateParameters().get("appeasement"));
  }

  @Test
  public void theRejectedAppeasementFailsAndNothingIsCredited() throws Exception {
    AppeasementApprovalFormHandler form = decide(false);
    assertFalse(form.getFormExceptions().toString(), form.getFormError());
    assertEquals("REJECTED", approval().getPropertyValue("state"));
    assertEquals("FAILED", appeasementState());
    assertEquals(0.0, ((CreditCard) mOrder.getPaymentGroups().get(0)).getAmountCredited(), 0.001);
    assertTrue(lastMail().getEmailInfo().getTemplateURL().endsWith("appeasementApprovalRejected.jsp"));
  }
}
