/* Loaded into the campaign's page by Modal once the page has finished loading. window.AiDeal is */
/* the SDK's JavaScript interface (copyCode, close); this adds injectCouponCode and getOffsetWidth, */
/* and sends the page's copy (.zc-copy) and close (.zc-close) taps to the SDK. */
(function () {
  var sdk = window.AiDeal;
  if (!sdk || sdk.zcReady) return;
  var container = document.getElementById('zc-plugincontainer');

  window.AiDeal = {
    zcReady: true,
    copyCode: function () { sdk.copyCode(); },
    close: function () { sdk.close(); },
    injectCouponCode: function (code) {
      var fields = document.querySelectorAll('.zc-coupon-code');
      for (var i = 0; i < fields.length; i++) fields[i].textContent = code;
    },
    getOffsetWidth: function () {
      var content = container && container.firstElementChild;
      return content ? content.offsetWidth : null;
    }
  };

  document.addEventListener('click', function (event) {
    var target = event.target;
    if (target.closest('.zc-copy')) window.AiDeal.copyCode();
    else if (target.closest('.zc-close')) window.AiDeal.close();
  });
})();
