<!-- Stand-in for the public-IP page of iframe.ip138.com (IPAddressUtils.getNetWorkIpAddress reads the first dotted quad in it). -->
<html><head><meta charset="utf-8"><title>您的IP地址</title></head>
<body style="margin:0px"><center>您的IP是：[203.0.113.7] 来自：广东省广州市 电信</center></body></html>
